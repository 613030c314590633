/*
 * Exercises FileBackedOfflineQueue on a temporary folder with a fixed clock, so line ages are
 * exact. Lines are raw carrier.location.v1 JSON strings. enqueue returns the queue size, snapshot
 * gives parsed entries for a session, acknowledge drops entries by event id, and peekBatch hands
 * back the original strings.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.TrackingSession
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileBackedOfflineQueueTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val now = 1_800_000_000_000L
    /**
     * The session started one minute before the fixed clock.
     */
    private val session = TrackingSession("org-1", "trip-1", "session-1", now - 60_000)

    /**
     * Builds one location event; receivedAt fills both the recorded and the received time, which
     * is how the age test makes an old line.
     */
    private fun line(eventId: String, sequence: Long, receivedAt: Long = now) = JSONObject()
        .put("schema_version", "carrier.location.v1").put("event_id", eventId)
        .put("organization_id", "org-1").put("trip_id", "trip-1").put("session_id", "session-1")
        .put("sequence", sequence).put("recorded_at_epoch_ms", receivedAt).put("received_at_epoch_ms", receivedAt)
        .put("latitude", 37.5).put("longitude", 127.0).put("accuracy_m", 5.0).put("speed_mps", JSONObject.NULL)
        .put("bearing_deg", JSONObject.NULL).put("altitude_m", JSONObject.NULL).put("provider", "gps")
        .put("permission_quality", "precise").put("is_mock", false).toString()

    @Test
    fun appendSnapshotAcknowledgeCount() {
        val queue = FileBackedOfflineQueue(folder.root, nowEpochMillis = { now })
        assertEquals(1, queue.enqueue(line("e-2", 2)))
        assertEquals(2, queue.enqueue(line("e-1", 1)))
        assertEquals(2, queue.enqueue(line("e-1", 1)))   // the same line again changes nothing

        // e-1 comes first although e-2 was enqueued first.
        assertEquals(listOf("e-1", "e-2"), queue.snapshot(session).map { it.eventId })
        queue.acknowledge(setOf("e-1"))

        assertEquals(1, queue.count())
        // peekBatch returns a string equal to a freshly built e-2 line, not a re-serialized entry.
        assertEquals(listOf(line("e-2", 2)), queue.peekBatch(session, 10))
        assertTrue(FileBackedOfflineQueue.hasPendingForInstall(folder.root))
    }

    @Test
    fun aLineOlderThanThirtyDaysIsKeptOnlyAsAFingerprintStub() {
        // 31 days is 2,678,400,000 ms before now, one day past the thirty days in the test name.
        val old = line("e-old", 1, receivedAt = now - 31L * 24 * 60 * 60 * 1000)
        val queue = FileBackedOfflineQueue(folder.root, nowEpochMillis = { now })
        queue.enqueue(old)
        assertEquals(1, queue.enqueue(old))   // the same line again changes nothing, though it is kept as a stub

        val stub = queue.snapshot(session).single()
        assertEquals(false, stub.replayable)
        assertEquals(LocationFingerprint.of(old), JSONObject(stub.json).getString("payload_fingerprint"))
        // The stub stays in the snapshot but is never offered for sending.
        assertTrue(queue.peekBatch(10).isEmpty())
    }
}
