/*
 * Wraps a bound target as a two-argument function that forwards to
 * MobileTrackingTransport.requireReceipt, which returns nothing, as the trailing V in the
 * descriptor shows.
 */
package com.dorvonor.carrier.tracking

import com.dorvonor.carrier.data.MobileTrackingTransport
import com.dorvonor.carrier.data.TrackingApiResponse
import com.dorvonor.carrier.domain.TrackingRunConfig
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RequireReceiptReference(
    target: Any?,
) : FunctionReferenceImpl(
    2,
    target,
    MobileTrackingTransport::class.java,
    "requireReceipt",
    "requireReceipt(Lcom/dorvonor/carrier/domain/TrackingRunConfig;Lcom/dorvonor/carrier/data/TrackingApiResponse;)V",
    0,
),
    Function2<TrackingRunConfig, TrackingApiResponse, Any?> {
    /**
     * The receiver is cast on every call, so a target that is not a MobileTrackingTransport fails
     * here with ClassCastException rather than at construction.
     */
    override fun invoke(
        run: TrackingRunConfig,
        response: TrackingApiResponse,
    ) {
        (receiver as MobileTrackingTransport).requireReceipt(run, response)
    }
}
