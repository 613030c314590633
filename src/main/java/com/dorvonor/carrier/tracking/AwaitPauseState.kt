/*
 * Suspends until the shared runtime state stops concerning this key, settles, or reaches the pause
 * requested by requestId, and returns that state.
 */
package com.dorvonor.carrier.tracking

import com.dorvonor.carrier.data.MobileReturnTrackingKey
import kotlinx.coroutines.flow.first

internal suspend fun awaitPauseState(
    key: MobileReturnTrackingKey,
    requestId: String,
): ReturnTrackingRuntimeState = ReturnTrackingRuntime.state.first { state ->
    state.key != key ||
        state.phase in setOf(ReturnTrackingPhase.BLOCKED, ReturnTrackingPhase.IDLE, ReturnTrackingPhase.COMPLETED) ||
        (state.phase == ReturnTrackingPhase.PAUSED && state.pauseRequestId == requestId)
}
