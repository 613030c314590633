/*
 * Tests that TrackingResumeCoordinator.prepare turns the server's reconciliation into either a
 * resumable result or a block. Each test builds a coordinator over an encrypted
 * DeliveryRecoveryStore already holding the run, a StationVerificationJournal, a
 * FileBackedOfflineQueue in a per-test temporary folder, and a reconcile lambda that always
 * succeeds with one fixed reconciliation. The only thing that varies is resumeAllowed. When it is
 * true, prepare must return Ready with the server's sequence and the proof, and that proof must be
 * persisted. When it is false, the hold reason must reach the Blocked message.
 */
package com.dorvonor.carrier.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * Robolectric supplies the application Context that the encrypted stores are opened with.
 */
@RunWith(RobolectricTestRunner::class)
class TrackingResumeCoordinatorTest {
    /**
     * Gives each test a fresh directory for the offline queue, so queued items never carry over
     * between tests.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The session's organisation, trip and session ids are the same ones the proof below carries.
     */
    private val run = TrackingRunConfig(
        TrackingSession("org-1", "trip-1", "session-1", 1_000L),
        DestinationConfig("부산 거점", 35.1, 129.04, 150.0),
        CargoConfig("상자", null, null),
        ServerConfig("https://hub.example", "token"),
        "android-1",
    )
    /**
     * The stored proof is compared for equality with this exact value, so any field changed here
     * must also be changed in the expectations.
     */
    private val proof = VerifiedStationArrivalProof("proof-1", "verify-1", "org-1", "trip-1", "session-1", "station-1", "부산 거점", 5_000L)

    /**
     * Installed before each test and before coordinator() opens either encrypted store.
     */
    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    private fun coordinator(resumeAllowed: Boolean): TrackingResumeCoordinator {
        // The run is remembered before prepare is called, so the record read back in the first
        // test belongs to the same server, session and device scope.
        val store = DeliveryRecoveryStore.encrypted(context).also { it.rememberRun(run) }
        // The server reports sequence 7 and the proof. The hold reason is "ADMIN_HOLD" only when
        // resume is refused, because takeUnless yields null when resumeAllowed is true.
        val reconciliation = TrackingReconciliation(
            TrackingApiJson.parseResponse("""{"trip":{"status":"IN_TRANSIT"}}"""), 7L, proof,
            "VALID", "NOT_REQUESTED", "NOT_REQUESTED", emptyList(), resumeAllowed, "ADMIN_HOLD".takeUnless { resumeAllowed },
        )
        // The reconcile lambda ignores all four arguments, so the outcome depends on resumeAllowed
        // alone.
        return TrackingResumeCoordinator(
            store, StationVerificationJournal.encrypted(context), FileBackedOfflineQueue(folder.root),
            reconcile = { _, _, _, _ -> ReconciliationOutcome.Success(reconciliation) },
        )
    }

    @Test
    fun aResumableDeliveryRestartsFromTheServersSequenceWithItsProof() {
        assertEquals(TrackingResumeResult.Ready(7L, proof), coordinator(resumeAllowed = true).prepare(run))
        // A second store instance, opened from the same context, has to find the proof under the
        // scope derived from base URL, session and device id.
        val stored = DeliveryRecoveryStore.encrypted(context).find(StationVerificationScope.from(run.server.baseUrl, run.session, run.deviceId))
        assertEquals(proof, stored?.proof)
    }

    @Test
    fun theServerCanHoldGpsOff() {
        val result = coordinator(resumeAllowed = false).prepare(run)
        // The Blocked message has to contain the server's hold reason rather than a generic text.
        assertTrue(result is TrackingResumeResult.Blocked && "ADMIN_HOLD" in result.message)
    }
}
