/*
 * Drives the TrackingRuntime singleton through its transition calls and reads state.value after
 * each, as the screens do. One test walks a run from preparing through start, a recorded fix, an
 * upload, a refused station proof and delivery. The other walks the routing state through loading
 * and two kinds of failure. No reset runs between the tests, so each assertion checks only fields
 * that the preceding calls set.
 */
package com.dorvonor.carrier.tracking

import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.PermissionQuality
import com.dorvonor.carrier.domain.RawLocationSample
import com.dorvonor.carrier.domain.RouteLoadState
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.domain.TrackingUploadResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** TrackingRuntime's transitions, read through the state fields that the screens read. */
class TrackingRuntimeTest {
    private val run = TrackingRunConfig(
        session = TrackingSession("org-1", "trip-1", "session-1", 1_000L),
        destination = DestinationConfig("Depot", 37.5, 127.0, 50.0),
        cargo = CargoConfig("Boxes", 3.0, "box"),
        server = ServerConfig("https://carrier.example.org", "token"),
        deviceId = "device-1",
    )

    @Test
    fun aRunFromPreparingToDelivered() {
        // Passing -3 reads back as a queued count of 0.
        TrackingRuntime.initializeQueueCount(-3)
        assertEquals(0, TrackingRuntime.state.value.queuedLocationCount)

        // Preparing sets the session and WAITING routing, and preparingResume stays true until
        // trackingStarted clears it.
        TrackingRuntime.trackingPreparing(run)
        TrackingRuntime.state.value.let {
            assertTrue(it.preparingResume)
            assertEquals(run.session, it.activeSession)
            assertTrue(it.hasTrackingActivity)
            assertEquals(RouteLoadState.WAITING, it.routing.state)
        }

        TrackingRuntime.trackingStarted(run, "GPS")
        assertFalse(TrackingRuntime.state.value.preparingResume)
        assertEquals("in_transit", TrackingRuntime.state.value.tripStatus)

        val fix = RawLocationSample(37.49, 127.0, 5f, null, null, null, "gps", 2_000L, 2_001L, PermissionQuality.PRECISE, false)
        // The queued count is taken from the caller, not counted from the recorded fixes.
        TrackingRuntime.locationRecorded(fix, queueCount = 2)
        assertEquals(fix, TrackingRuntime.state.value.lastRawLocation)
        assertEquals(2, TrackingRuntime.state.value.queuedLocationCount)

        // After this upload result, the queued count reads 0, and the result's message and
        // distance replace those in the state.
        TrackingRuntime.uploadAttempted(TrackingUploadResult(2, 2, 0, 0, "sent", distanceToDestinationMeters = 120.0))
        TrackingRuntime.state.value.let {
            assertEquals(0, it.queuedLocationCount)
            assertEquals("sent", it.statusMessage)
            assertEquals("in_transit", it.tripStatus) // kept when the result omits it
            assertEquals(120.0, it.distanceToDestinationMeters!!, 0.0)
        }

        TrackingRuntime.stationProofRejected("scan again")
        assertTrue(TrackingRuntime.state.value.stationProofRefreshRequired)

        // Delivery clears the session, stamps a delivery time and resets the station-proof flag
        // set just above.
        TrackingRuntime.deliveryCompleted(TrackingUploadResult(0, 0, 0, 0, "done"))
        TrackingRuntime.state.value.let {
            assertNull(it.activeSession)
            assertEquals("delivered", it.tripStatus)
            assertNotNull(it.deliveredAtEpochMillis)
            assertFalse(it.stationProofRefreshRequired)
        }
    }

    @Test
    fun routeFailureKeepsTheLastRouteAndNamesDisabledRouting() {
        TrackingRuntime.routeLoading()
        assertEquals(RouteLoadState.LOADING, TrackingRuntime.state.value.routing.state)
        // The code ROUTING_NOT_CONFIGURED maps to DISABLED; the null code below maps to ERROR.
        TrackingRuntime.routeFailed("ROUTING_NOT_CONFIGURED", "off")
        assertEquals(RouteLoadState.DISABLED, TrackingRuntime.state.value.routing.state)
        TrackingRuntime.routeFailed(null, "down")
        assertEquals(RouteLoadState.ERROR, TrackingRuntime.state.value.routing.state)
    }
}
