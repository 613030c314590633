/*
 * Checks TrackingReconciliationJson.parse against replies built around one run, whose station
 * proof expires 30 minutes after verifiedAt. parse must accept a proof status that agrees with the
 * reply's server time and refuse one that contradicts it. It must also refuse any schema_version
 * other than tracking.reconciliation.v1.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.TrackingSession
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class TrackingReconciliationJsonTest {
    private val run = TrackingRunConfig(
        TrackingSession("org-1", "trip-1", "session-1", 1_000L),
        DestinationConfig("부산 거점", 35.1, 129.04, 150.0),
        CargoConfig("상자", null, null),
        ServerConfig("https://hub.example", "token"),
        "android-1",
    )
    private val verifiedAt = 1_000_000L

    /**
     * serverTime and proofStatus are set independently, so a test can build a reply whose status
     * contradicts its own clock.
     */
    private fun reply(serverTime: Long, proofStatus: String, schema: String = "tracking.reconciliation.v1"): String {
        // The envelope's session is reused as the trip and marked ARRIVED at sequence 4, with
        // destination fingerprint fp-1, the same as the proof's.
        val trip = JSONObject(TrackingApiJson.envelope(run, emptyList())).getJSONObject("session")
            .put("status", "ARRIVED").put("last_sequence", 4).put("destination_fingerprint", "fp-1")
        // The proof names the same device, trip, session and fingerprint as the run and the trip.
        val proof = JSONObject().put("schema_version", "station.arrival-recovery-proof.v1")
            .put("device_id", "android-1").put("destination_fingerprint", "fp-1")
            .put("proof_id", "proof-1").put("verification_id", "verify-1").put("organization_id", "org-1")
            .put("trip_id", "trip-1").put("session_id", "session-1").put("station_id", "station-1")
            .put("verified_at_epoch_ms", verifiedAt).put("expires_at_epoch_ms", verifiedAt + 30 * 60 * 1000L)
        return JSONObject().put("schema_version", schema).put("trip", trip).put("server_time_epoch_ms", serverTime)
            .put("queued_events", JSONArray()).put("proof", proof).put("proof_status", proofStatus)
            .put("pending_verification_status", "MATCHED").put("pending_completion_status", "NOT_REQUESTED")
            .put("resume_allowed", true).toString()
    }

    @Test
    fun aStationProofIsExpiredThirtyMinutesAfterVerification() {
        // 1,000,000 + 1,800,000 = 2,800,000, so the proof is still VALID at 2,799,999 and EXPIRED
        // from 2,800,000 on.
        val expiry = verifiedAt + 30 * 60 * 1000L
        assertEquals("VALID", TrackingReconciliationJson.parse(reply(expiry - 1, "VALID"), run, emptyList()).proofStatus)
        val expired = TrackingReconciliationJson.parse(reply(expiry, "EXPIRED"), run, emptyList())
        assertEquals("EXPIRED", expired.proofStatus)
        // lastSequence is read from the trip's last_sequence of 4.
        assertEquals(4L, expired.lastSequence)
        // A server that still calls the proof valid at its expiry is refused.
        assertThrows(IllegalArgumentException::class.java) {
            TrackingReconciliationJson.parse(reply(expiry, "VALID"), run, emptyList())
        }
    }

    @Test
    fun aReplyOfAnotherSchemaIsRefused() {
        assertThrows(IllegalArgumentException::class.java) {
            TrackingReconciliationJson.parse(reply(verifiedAt, "VALID", schema = "tracking.reconciliation.v2"), run, emptyList())
        }
    }
}
