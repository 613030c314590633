/*
 * Wraps a bound target as a four-argument function that forwards each call to
 * MobileTrackingTransport.reconcile and returns its ReconciliationOutcome. The target is stored
 * untyped, so it is cast to MobileTrackingTransport on each call, and a target of any other type
 * fails with ClassCastException.
 */
package com.dorvonor.carrier.tracking

import com.dorvonor.carrier.data.DurableCompletion
import com.dorvonor.carrier.data.MobileTrackingTransport
import com.dorvonor.carrier.data.QueuedLocation
import com.dorvonor.carrier.data.ReconciliationOutcome
import com.dorvonor.carrier.domain.TrackingRunConfig
import kotlin.jvm.functions.Function4
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 4 matches the four parameters of invoke, and the descriptor string names reconcile's
 * parameter and return types in JVM form.
 */
internal class ReconcileReference(
    target: Any?,
) : FunctionReferenceImpl(
    4,
    target,
    MobileTrackingTransport::class.java,
    "reconcile",
    "reconcile(Lcom/dorvonor/carrier/domain/TrackingRunConfig;Ljava/util/List;Ljava/lang/String;Lcom/dorvonor/carrier/data/DurableCompletion;)Lcom/dorvonor/carrier/data/ReconciliationOutcome;",
    0,
),
    Function4<
            TrackingRunConfig,
            List<QueuedLocation>,
            String?,
            DurableCompletion?,
            Any?,
            > {
    override fun invoke(
        run: TrackingRunConfig,
        events: List<QueuedLocation>,
        verification: String?,
        completion: DurableCompletion?,
    ): ReconciliationOutcome =
        (receiver as MobileTrackingTransport).reconcile(run, events, verification, completion)
}
