/*
 * Pairs a resume result with whether custody was serialized.
 */
package com.dorvonor.carrier.tracking

import com.dorvonor.carrier.data.TrackingResumeResult

internal data class TrackingPreparation(
    val serializedCustody: Boolean,
    val result: TrackingResumeResult,
)
