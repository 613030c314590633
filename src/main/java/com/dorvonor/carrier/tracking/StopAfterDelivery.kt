/*
 * Finishes the tracking service after a delivered upload. If the delivered session's queue is
 * empty, it marks that queue reconciled, then recounts what is pending and posts the finish to the
 * main thread.
 */
package com.dorvonor.carrier.tracking

import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.StationVerificationScope
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.domain.TrackingUploadResult

internal fun TrackingForegroundService.stopAfterDelivery(
    result: TrackingUploadResult,
    deliveredSession: TrackingSession,
    deliveredRun: TrackingRunConfig?,
    generation: Long,
) {
    // Any failure falls back to result.pendingAfter and skips the rest; for example, an empty
    // snapshot with a null deliveredRun throws in requireNotNull.
    val pendingAfter =
        runCatching {
            if (queue.snapshot(deliveredSession).isEmpty()) {
                DeliveryRecoveryStore.encrypted(this).markQueueReconciled(
                    StationVerificationScope.from(
                        requireNotNull(deliveredRun).server.baseUrl,
                        deliveredSession,
                        deliveredRun.deviceId,
                    ),
                )
            }
            queue.count()
        }.getOrDefault(result.pendingAfter)
    // The guard is checked when the posted block runs, not when it is posted.
    mainHandler.post {
        // Only finish if no newer start generation or active run has taken over.
        if (startGuard.generation() == generation && runConfig == null) {
            finishDeliveredService(result.copy(pendingAfter = pendingAfter))
        }
    }
}
