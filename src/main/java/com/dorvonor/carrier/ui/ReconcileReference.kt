/*
 * Wraps a tracking transport as a plain function value, so code that expects a reconcile function
 * can be handed the transport's reconcile call; every argument passes through unchanged, including
 * a null idempotency key or completion.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.DurableCompletion
import com.dorvonor.carrier.data.MobileTrackingTransport
import com.dorvonor.carrier.data.QueuedLocation
import com.dorvonor.carrier.data.ReconciliationOutcome
import com.dorvonor.carrier.domain.TrackingRunConfig

internal class ReconcileReference(private val receiver: MobileTrackingTransport) :
    (TrackingRunConfig, List<QueuedLocation>, String?, DurableCompletion?) -> ReconciliationOutcome {
    override fun invoke(
        config: TrackingRunConfig,
        queued: List<QueuedLocation>,
        idempotencyKey: String?,
        completion: DurableCompletion?
    ) =
        receiver.reconcile(config, queued, idempotencyKey, completion)
}
