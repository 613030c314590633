/*
 * Turns arrival proofs and location samples into single-line JSON strings and reads a few fields
 * back from stored lines. The writers build a fresh JSONObject per call and write missing optional
 * values as JSON null, so those keys are always present. The readers parse the whole line on every
 * call; a line that is not a JSON object makes them throw org.json's JSONException.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.ArrivalProof
import com.dorvonor.carrier.domain.ScopedLocationPayload
import org.json.JSONObject

/**
 * Writes queued location lines (carrier.location.v1, the 17 fields that LocationFingerprint reads),
 * reads their identity fields, and writes arrival proof lines.
 */
internal object PayloadJson {
    /**
     * Latitude and longitude may be null when the proof had no fix; they are then written as JSON
     * null rather than left out.
     */
    fun arrival(proof: ArrivalProof): String =
        JSONObject()
            .put("proof_id", proof.proofId)
            .put("organization_id", proof.organizationId)
            .put("trip_id", proof.tripId)
            .put("session_id", proof.sessionId)
            .put("scanned_code", proof.scannedCode)
            .put("captured_at_epoch_ms", proof.capturedAtEpochMillis)
            .put("latitude", proof.latitude ?: JSONObject.NULL)
            .put("longitude", proof.longitude ?: JSONObject.NULL)
            .toString()

    /**
     * Gives null when the key is missing, explicitly null or not positive, e.g. 0 or -5 both give
     * null, so a caller can treat all three the same.
     */
    fun receivedAtEpochMillis(line: String): Long? {
        val payload = JSONObject(line)
        if (!payload.has("received_at_epoch_ms") || payload.isNull("received_at_epoch_ms")) return null
        return payload.getLong("received_at_epoch_ms").takeIf { it > 0 }
    }

    /**
     * Throws JSONException when the line has no event_id, unlike the optString reads in
     * belongsToSession.
     */
    fun eventId(line: String): String = JSONObject(line).getString("event_id")

    fun belongsToSession(
        line: String,
        organizationId: String,
        tripId: String,
        sessionId: String,
    ): Boolean {
        // optString returns an empty string for a missing key, so a line lacking any of the three
        // ids does not match non-empty arguments.
        val payload = JSONObject(line)
        return payload.optString("organization_id") == organizationId &&
            payload.optString("trip_id") == tripId &&
            payload.optString("session_id") == sessionId
    }

    fun location(payload: ScopedLocationPayload): String {
        val sample = payload.sample
        return JSONObject()
            .put("schema_version", "carrier.location.v1")
            .put("event_id", payload.eventId)
            .put("organization_id", payload.organizationId)
            .put("trip_id", payload.tripId)
            .put("session_id", payload.sessionId)
            .put("sequence", payload.sequence)
            .put("recorded_at_epoch_ms", sample.recordedAtEpochMillis)
            .put("received_at_epoch_ms", sample.receivedAtEpochMillis)
            .put("latitude", sample.latitude)
            .put("longitude", sample.longitude)
            .put("accuracy_m", sample.accuracyMeters?.toDouble() ?: JSONObject.NULL)
            .put("speed_mps", sample.speedMetersPerSecond?.toDouble() ?: JSONObject.NULL)
            .put("bearing_deg", sample.bearingDegrees?.toDouble() ?: JSONObject.NULL)
            .put("altitude_m", sample.altitudeMeters ?: JSONObject.NULL)
            .put("provider", sample.provider)
            .put("permission_quality", sample.permissionQuality.name.lowercase())
            .put("is_mock", sample.isMock)
            .toString()
    }
}
