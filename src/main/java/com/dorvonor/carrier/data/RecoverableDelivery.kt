/*
 * Bundles a tracking run with its optional proof, completion and delivery time, plus recovery
 * flags, retired completions and a sequence high watermark that starts at zero.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof

data class RecoverableDelivery(
    val run: TrackingRunConfig,
    val proof: VerifiedStationArrivalProof? = null,
    val completion: DurableCompletion? = null,
    val deliveredAtEpochMillis: Long? = null,
    val needsFreshProof: Boolean = false,
    val sequenceHighWatermark: Long = 0L,
    val retiredCompletions: List<DurableCompletion> = emptyList(),
    val queueReconciled: Boolean = false
) {
    /**
     * Recomputed on each read from the run's server base URL, session and device id.
     */
    val scope: StationVerificationScope
        get() = StationVerificationScope.from(run.server.baseUrl, run.session, run.deviceId)
}
