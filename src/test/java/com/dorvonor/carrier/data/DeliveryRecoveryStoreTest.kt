/*
 * Walks one delivery through DeliveryRecoveryStore: remember the run, attach the station proof,
 * prepare the completion, acknowledge the server's reply and mark the queue reconciled. Fresh
 * encrypted(context) instances are opened between steps, so each step is read back from storage.
 * hasUnsettledForInstall stays true until both acknowledgement and reconciliation are done.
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
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class DeliveryRecoveryStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val run = TrackingRunConfig(
        TrackingSession("org-1", "trip-1", "session-1", 1_000L),
        DestinationConfig("부산 거점", 35.1, 129.04, 150.0),
        CargoConfig("상자", 2.0, "EA"),
        ServerConfig("https://hub.example", "secret-token"),
        "android-1",
    )
    private val proof = VerifiedStationArrivalProof("proof-1", "verify-1", "org-1", "trip-1", "session-1", "station-1", "부산 거점", 5_000L)

    /**
     * Installs AndroidKeyStoreStandIn before each test, ahead of any encrypted(context) store.
     */
    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * A DELIVERED reply at 9000 for org-1, trip-1, session-1, android-1 and proof-1. Only the
     * completion id varies, so a test can build a matching or a mismatched answer.
     */
    private fun delivered(completionId: String) = TrackingApiResponse(
        emptySet(), emptySet(), "DELIVERED", 0.0, 9_000L, 9_000L, emptyList(),
        "org-1", "trip-1", "session-1", "android-1", completionId, "proof-1",
    )

    @Test
    fun rememberAttachProofCompleteAndAcknowledge() {
        val store = DeliveryRecoveryStore.encrypted(context)
        val remembered = store.rememberRun(run)
        val scope = remembered.scope
        assertEquals("", remembered.run.server.bearerToken)   // the token is never stored
        assertEquals(proof, store.attachProof(scope, proof)?.proof)

        // Prepared at 8000 on a second instance; the call at 8500 on the first instance returns
        // this same completion rather than a new one.
        val completion = requireNotNull(DeliveryRecoveryStore.encrypted(context).prepareCompletion(scope, 8_000L).completion)
        assertEquals(completion, store.prepareCompletion(scope, 8_500L).completion)   // a retry reuses it
        assertTrue(store.hasUnsettledForInstall())

        // A reply for another completion id does not settle the delivery.
        assertThrows(IllegalArgumentException::class.java) { store.acknowledge(scope, delivered("completion-other")) }
        // The delivered time matches the reply's 9000, not the 8000 preparation time.
        assertEquals(9_000L, store.acknowledge(scope, delivered(completion.id)).deliveredAtEpochMillis)
        store.markQueueReconciled(scope)
        assertFalse(DeliveryRecoveryStore.encrypted(context).hasUnsettledForInstall())
    }
}
