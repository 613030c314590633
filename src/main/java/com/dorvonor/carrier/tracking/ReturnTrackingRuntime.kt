/*
 * Holds one observable snapshot of return tracking for the app to collect. begin replaces the
 * snapshot for a new service run, publish applies updates only while that run's id still matches,
 * and unavailable records a message without dropping an active run.
 */
package com.dorvonor.carrier.tracking

import com.dorvonor.carrier.data.MobileReturnTrackingKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object ReturnTrackingRuntime {
    private val mutable = MutableStateFlow(ReturnTrackingRuntimeState())
    val state: StateFlow<ReturnTrackingRuntimeState> = mutable.asStateFlow()

    internal fun begin(runId: String, key: MobileReturnTrackingKey) {
        mutable.value = ReturnTrackingRuntimeState(
            key = key,
            phase = ReturnTrackingPhase.PREPARING,
            message = "원래 복귀 영수증과 미전송 위치를 확인 중입니다. 아직 GPS는 꺼져 있습니다.",
            serviceRunId = runId
        )
    }

    internal fun publish(
        runId: String,
        transform: ReturnTrackingRuntimeState.() -> ReturnTrackingRuntimeState
    ) {
        // Updates from a run that a later begin has replaced are dropped, because the run id no
        // longer matches.
        mutable.update { current ->
            if (current.serviceRunId == runId) current.transform() else current
        }
    }

    internal fun unavailable(key: MobileReturnTrackingKey, message: String) {
        mutable.update { current ->
            if (current.phase in setOf(
                    ReturnTrackingPhase.PREPARING,
                    ReturnTrackingPhase.TRACKING,
                    ReturnTrackingPhase.PAUSING,
                    ReturnTrackingPhase.PAUSED
                )
            ) {
                current.copy(message = message)
            } else {
                // From idle, blocked or completed, the old snapshot is discarded, including its
                // session and run id.
                ReturnTrackingRuntimeState(key = key, phase = ReturnTrackingPhase.BLOCKED, message = message)
            }
        }
    }
}
