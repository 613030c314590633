/*
 * Pairs a request recovery mode with whether GPS can be paused.
 */
package com.dorvonor.carrier.ui

internal data class JourneyPendingUi(
    val recovery: JourneyRequestRecovery,
    val canPauseGps: Boolean
)
