/*
 * Reports paused only when the runtime's active session is this run's session and custody is
 * paused.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.tracking.TrackingRuntimeState

internal suspend fun isPausedForRun(
    state: TrackingRuntimeState,
    config: TrackingRunConfig,
): Boolean = state.activeSession == config.session && state.custodyPaused
