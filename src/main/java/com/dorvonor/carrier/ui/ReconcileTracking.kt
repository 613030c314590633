/*
 * Builds a resume coordinator from the recovery store, the station journal and an offline queue
 * kept in the app's files directory, then reconciles the completed run through it. The coordinator
 * is given a check that compares the connection, server and identity captured for the run with the
 * current ones, with the snapshot as the server config to compare against.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import androidx.compose.runtime.State
import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.FileBackedOfflineQueue
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.TrackingResumeCoordinator
import com.dorvonor.carrier.data.TrackingResumeResult
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import kotlin.Pair

/**
 * A new coordinator and queue are built on each call. currentConnection and the two State values
 * supply values read when the check runs, while connection, snapshot, organizationId and deviceId
 * are fixed when this is called.
 */
internal suspend fun reconcileTracking(
    store: DeliveryRecoveryStore,
    journal: StationVerificationJournal,
    context: Context,
    run: TrackingRunConfig,
    snapshot: ServerConfig,
    connection: DeliveryRecoveryConnectionGuard,
    currentConnection: () -> DeliveryRecoveryConnectionGuard,
    organizationId: String,
    deviceId: String,
    currentServer: State<ServerConfig>,
    currentIdentity: State<Pair<String, String>>
): TrackingResumeResult = TrackingResumeCoordinator(
    store,
    journal,
    FileBackedOfflineQueue(context.filesDir)
).reconcileCompleted(run) {
    // Only reconcile while the server and identity the run was started with are still active.
    connectionUnchanged(
        connection,
        currentConnection,
        organizationId,
        deviceId,
        currentServer,
        currentIdentity,
        snapshot
    )
}
