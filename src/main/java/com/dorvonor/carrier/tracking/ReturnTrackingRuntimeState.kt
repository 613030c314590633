/*
 * Immutable snapshot published by ReturnTrackingRuntime, which changes it by replacing or copying
 * the whole value.
 */
package com.dorvonor.carrier.tracking

import com.dorvonor.carrier.data.MobileReturnSession
import com.dorvonor.carrier.data.MobileReturnState
import com.dorvonor.carrier.data.MobileReturnTrackingKey
import com.dorvonor.carrier.domain.RawLocationSample
import com.dorvonor.carrier.domain.RouteRuntimeState

/**
 * publish matches serviceRunId against its run id, so a state without one, like the blocked state
 * from unavailable, takes no publish updates until the next begin.
 */
data class ReturnTrackingRuntimeState(
    val key: MobileReturnTrackingKey? = null,
    val phase: ReturnTrackingPhase = ReturnTrackingPhase.IDLE,
    val session: MobileReturnSession? = null,
    val serverState: MobileReturnState? = null,
    val queuedCount: Int = 0,
    val lastRawLocation: RawLocationSample? = null,
    val routing: RouteRuntimeState = RouteRuntimeState(
        message = "복귀 GPS가 서버에 도착하면 실제 도로 경로를 계산합니다."
    ),
    val message: String = "B에서 물품 인수를 마친 뒤 빈손 복귀를 시작하세요.",
    val pauseRequestId: String? = null,
    internal val serviceRunId: String? = null
)
