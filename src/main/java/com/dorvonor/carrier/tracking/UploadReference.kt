/*
 * Wraps a bound target as a two-argument function forwarding to MobileTrackingTransport.upload and
 * returning its TrackingApiOutcome.
 */
package com.dorvonor.carrier.tracking

import com.dorvonor.carrier.data.MobileTrackingTransport
import com.dorvonor.carrier.data.TrackingApiOutcome
import com.dorvonor.carrier.domain.TrackingRunConfig
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class UploadReference(
    target: Any?,
) : FunctionReferenceImpl(
    2,
    target,
    MobileTrackingTransport::class.java,
    "upload",
    "upload(Lcom/dorvonor/carrier/domain/TrackingRunConfig;Ljava/util/List;)Lcom/dorvonor/carrier/data/TrackingApiOutcome;",
    0,
),
    Function2<TrackingRunConfig, List<String>, Any?> {
    /**
     * The receiver is cast on every call, so a target that is not a MobileTrackingTransport throws
     * ClassCastException here.
     */
    override fun invoke(
        run: TrackingRunConfig,
        events: List<String>,
    ): TrackingApiOutcome = (receiver as MobileTrackingTransport).upload(run, events)
}
