/*
 * Builds the JSON request body for reconciling a tracking run with the server, then checks the
 * server's reconciliation response against the local run before accepting it. body sends
 * replayable queued locations in full and sends only a receipt for the others. parse checks the
 * schema, trip identity, destination, cargo, sequence range, each queued event's status and
 * fingerprint, the optional arrival proof and its expiry, and the conditions for resuming. Any
 * mismatch fails a require and throws IllegalArgumentException. Both methods take the session
 * object from TrackingApiJson.envelope with an empty event list, so the request and the check use
 * the same identity fields.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import org.json.JSONArray
import org.json.JSONObject

internal object TrackingReconciliationJson {
    private const val MAX_RECONCILIATION_EVENTS = 50

    fun body(
        run: TrackingRunConfig,
        events: List<QueuedLocation>,
        verificationId: String?,
        completion: DurableCompletion?,
    ): String {
        // A request carries at most 50 events, and a longer list throws here, so callers must send
        // events in batches.
        require(events.size <= MAX_RECONCILIATION_EVENTS)
        val session = JSONObject(TrackingApiJson.envelope(run, emptyList()))
            .getJSONObject("session")
        val replayable = JSONArray()
        // Replayable events are sent as their stored JSON, unchanged.
        events.filter { it.replayable }.forEach { replayable.put(JSONObject(it.json)) }
        val expired = JSONArray()
        // Non-replayable events become receipts of id, sequence and fingerprint, and a missing or
        // blank stored fingerprint is sent as JSON null.
        events.filterNot { it.replayable }.forEach {
            val original = JSONObject(it.json)
            expired.put(JSONObject()
                .put("event_id", it.eventId)
                .put("sequence", it.sequence)
                .put("payload_fingerprint", original.optString("payload_fingerprint").takeIf(String::isNotBlank) ?: JSONObject.NULL))
        }
        return JSONObject()
            .put("session", session)
            .put("queued_events", replayable)
            .put("expired_receipts", expired)
            .put("pending_verification_id", verificationId ?: JSONObject.NULL)
            .put("pending_completion", completion?.let {
                JSONObject()
                    .put("completion_id", it.id)
                    .put("arrival_proof_id", it.proofId)
            } ?: JSONObject.NULL)
            .toString()
    }

    fun parse(
        raw: String,
        run: TrackingRunConfig,
        expectedEvents: List<QueuedLocation>,
    ): TrackingReconciliation {
        val json = JSONObject(raw)
        require(json.getString("schema_version") == "tracking.reconciliation.v1")
        val trip = json.getJSONObject("trip")
        val session = JSONObject(TrackingApiJson.envelope(run, emptyList()))
            .getJSONObject("session")
        // The trip in the response must belong to the same organization, trip, session and device
        // as the local run.
        listOf("organization_id", "trip_id", "session_id", "device_id").forEach {
            require(trip.getString(it) == session.getString(it))
        }
        require(trip.getLong("started_at_epoch_ms") == run.session.startedAtEpochMillis)
        val destination = trip.getJSONObject("destination")
        // The doubles are compared exactly, so the server must echo the destination values without
        // rounding.
        require(
            destination.getString("label") == run.destination.label &&
                destination.getDouble("latitude") == run.destination.latitude &&
                destination.getDouble("longitude") == run.destination.longitude &&
                destination.getDouble("radius_m") == run.destination.radiusMeters,
        )
        val cargo = trip.getJSONObject("cargo")
        // Quantity and unit may be JSON null, and then they match only a null in the local cargo.
        require(
            cargo.getString("description") == run.cargo.description &&
                (if (cargo.isNull("quantity")) null else cargo.getDouble("quantity")) == run.cargo.quantity &&
                (if (cargo.isNull("unit")) null else cargo.getString("unit")) == run.cargo.unit,
        )
        require(trip.getString("status") in setOf("IN_TRANSIT", "ARRIVED", "DELIVERED"))
        val lastSequence = trip.getLong("last_sequence")
        // Sequences must stay below 2^53 - 1 so they remain exact in JSON numbers.
        require(lastSequence in 0L..<9_007_199_254_740_991L)
        // Server time must be positive because it is compared later against the proof's expiry.
        require(json.getLong("server_time_epoch_ms") > 0)
        val queuedArray = json.getJSONArray("queued_events")
        val queued = (0 until queuedArray.length()).map { queuedArray.getJSONObject(it) }
            .map { ReconciledEvent(it.getString("event_id"), it.getLong("sequence"), it.getString("status")) }
        // The response must list as many events as were sent, with no repeated ids, and each must
        // match a sent id and sequence.
        require(queued.size == expectedEvents.size)
        require(queued.map { it.eventId }.distinct().size == queued.size)
        queued.forEach { event ->
            require(expectedEvents.any { it.eventId == event.eventId && it.sequence == event.sequence })
            require(
                event.status in setOf(
                    "ACCEPTED", "REPLAY_REQUIRED", "HISTORICAL_REPLAY_REQUIRED",
                    "SEQUENCE_CONFLICT", "PAYLOAD_CONFLICT", "UNVERIFIABLE",
                    "RAW_EXPIRED", "AFTER_COMPLETION",
                ),
            )
        }
        (0 until queuedArray.length()).map { queuedArray.getJSONObject(it) }.forEach { event ->
            val original = expectedEvents.single { it.eventId == event.getString("event_id") }
            // A replayable event's fingerprint is recomputed from its stored JSON, while an
            // expired event uses the fingerprint stored in its payload. A null in the response
            // therefore matches only an expired event that had no stored fingerprint.
            val expected = if (original.replayable) LocationFingerprint.of(original.json)
            else JSONObject(original.json).optString("payload_fingerprint").takeIf(String::isNotBlank)
            require((if (event.isNull("payload_fingerprint")) null else event.getString("payload_fingerprint")) == expected)
        }
        // An optional proof must name this device, the trip's destination fingerprint, and the
        // run's organization, trip and session, and its station label comes from the local run.
        val proof = json.optJSONObject("proof")?.let {
            require(it.getString("schema_version") == "station.arrival-recovery-proof.v1")
            require(it.getString("device_id") == run.deviceId)
            require(it.getString("destination_fingerprint") == trip.getString("destination_fingerprint"))
            VerifiedStationArrivalProof(
                proofId = it.getString("proof_id"),
                verificationId = it.getString("verification_id"),
                organizationId = it.getString("organization_id"),
                tripId = it.getString("trip_id"),
                sessionId = it.getString("session_id"),
                stationId = it.getString("station_id"),
                stationLabel = run.destination.label,
                verifiedAtEpochMillis = it.getLong("verified_at_epoch_ms"),
            ).also { parsed ->
                require(parsed.organizationId == run.session.organizationId)
                require(parsed.tripId == run.session.tripId)
                require(parsed.sessionId == run.session.sessionId)
            }
        }
        val proofStatus = json.getString("proof_status")
        val pendingVerificationStatus = json.getString("pending_verification_status")
        val pendingCompletionStatus = json.getString("pending_completion_status")
        require(proofStatus in setOf("NONE", "VALID", "EXPIRED", "COMPLETED"))
        // A proof object is present exactly when proof_status is not NONE.
        require((proof == null) == (proofStatus == "NONE"))
        if (proof != null) {
            val rawProof = json.getJSONObject("proof")
            val expiresAt = rawProof.getLong("expires_at_epoch_ms")
            // A proof is valid for 30 minutes after verification.
            require(proof.verifiedAtEpochMillis > 0 && expiresAt == proof.verifiedAtEpochMillis + 30 * 60 * 1000L)
            // If a proof was verified at 1,000,000 ms, it expires at 2,800,000 ms. On an
            // undelivered trip, a server time of 2,800,000 gives EXPIRED and 2,799,999 gives
            // VALID. A delivered trip gives COMPLETED whatever the time.
            val expectedProofStatus = when {
                trip.getString("status") == "DELIVERED" -> "COMPLETED"
                json.getLong("server_time_epoch_ms") >= expiresAt -> "EXPIRED"
                else -> "VALID"
            }
            require(proofStatus == expectedProofStatus)
        }
        require(pendingVerificationStatus in setOf("NOT_REQUESTED", "NOT_FOUND", "MATCHED", "DIFFERENT"))
        require(pendingCompletionStatus in setOf("NOT_REQUESTED", "NOT_COMPLETED", "MATCHED", "CONFLICT"))
        val resumeAllowed = json.getBoolean("resume_allowed")
        // Resume is accepted only for an undelivered trip where every event is ACCEPTED or
        // REPLAY_REQUIRED, verification was not requested or matched, and no completion was
        // requested.
        if (resumeAllowed) {
            require(trip.getString("status") != "DELIVERED")
            require(queued.all { it.status == "ACCEPTED" || it.status == "REPLAY_REQUIRED" })
            require(pendingVerificationStatus in setOf("NOT_REQUESTED", "MATCHED"))
            require(pendingCompletionStatus == "NOT_REQUESTED")
        }
        // A missing or blank block reason, or the text "null" that optString returns for JSON
        // null, becomes a Kotlin null.
        return TrackingReconciliation(TrackingApiJson.parseResponse(raw), lastSequence, proof,
            proofStatus, pendingVerificationStatus, pendingCompletionStatus, queued, resumeAllowed,
            json.optString("resume_block_reason").takeIf { it.isNotBlank() && it != "null" },
        )
    }
}
