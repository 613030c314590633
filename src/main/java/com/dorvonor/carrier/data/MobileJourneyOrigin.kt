package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.DestinationConfig

/** Immutable snapshot of the journey origin and its destination fingerprint. */
data class MobileJourneyOrigin(
    val positionId: String,
    val destination: DestinationConfig,
    val destinationFingerprint: String,
)
