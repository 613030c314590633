package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.ArrivalProof
import org.json.JSONObject

/**
 * Reads the identity fields of a queued location line and writes arrival proof lines.
 */
internal object PayloadJson {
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

    fun receivedAtEpochMillis(line: String): Long? {
        val payload = JSONObject(line)
        if (!payload.has("received_at_epoch_ms") || payload.isNull("received_at_epoch_ms")) return null
        return payload.getLong("received_at_epoch_ms").takeIf { it > 0 }
    }

    fun eventId(line: String): String = JSONObject(line).getString("event_id")

    fun belongsToSession(
        line: String,
        organizationId: String,
        tripId: String,
        sessionId: String,
    ): Boolean {
        val payload = JSONObject(line)
        return payload.optString("organization_id") == organizationId &&
            payload.optString("trip_id") == tripId &&
            payload.optString("session_id") == sessionId
    }
}
