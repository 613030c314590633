/*
 * Keeps one process-wide, observable snapshot of the delivery tracking screen state. Event methods
 * write it and collectors read it through state. Each method edits the snapshot with an atomic
 * copy inside update, so calls from different threads do not lose each other's fields. A method
 * changes only the fields it names and carries the rest over. Because of this, values such as
 * tripStatus, queue count and routing survive a stop or failure until a later start or preparation
 * resets them.
 */
package com.dorvonor.carrier.tracking

import com.dorvonor.carrier.domain.RawLocationSample
import com.dorvonor.carrier.domain.RoadRoute
import com.dorvonor.carrier.domain.RouteLoadState
import com.dorvonor.carrier.domain.RouteRuntimeState
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.TrackingUploadResult

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object TrackingRuntime {
    /**
     * Only this object writes the flow; outside code sees the read-only view below.
     */
    private val mutableState = MutableStateFlow(TrackingRuntimeState())
    val state: StateFlow<TrackingRuntimeState> = mutableState.asStateFlow()

    fun initializeQueueCount(count: Int) {
        // Negative counts are clamped, so -3 becomes 0. locationRecorded and uploadAttempted store
        // their counts without clamping.
        mutableState.update { it.copy(queuedLocationCount = count.coerceAtLeast(0)) }
    }

    fun trackingPreparing(run: TrackingRunConfig) {
        // Clears the previous trip's location, upload result, trip status and route while resume
        // data is checked. custodyPaused, distance and delivery time are not touched here.
        mutableState.update {
            it.copy(
                activeSession = run.session,
                activeDestination = run.destination,
                activeCargo = run.cargo,
                preparingResume = true,
                hasTrackingActivity = true,
                lastRawLocation = null,
                statusMessage = "원래 배송의 서버·미전송 기록 확인 중 · GPS는 아직 꺼져 있습니다.",
                lastUploadResult = null,
                tripStatus = null,
                routing = RouteRuntimeState(),
            )
        }
    }

    fun trackingStarted(run: TrackingRunConfig, providerSummary: String) {
        // Resets every per-trip field that trackingPreparing leaves alone, including
        // custodyPaused, distance, delivery time and the station proof flag. It marks the trip
        // in_transit and starts routing from an empty state.
        mutableState.update {
            it.copy(
                activeSession = run.session,
                activeDestination = run.destination,
                activeCargo = run.cargo,
                preparingResume = false,
                custodyPaused = false,
                hasTrackingActivity = true,
                lastRawLocation = null,
                statusMessage = "추적 중 · $providerSummary · 10초마다 위치를 기록하고 서버로 전송합니다.",
                lastUploadResult = null,
                tripStatus = "in_transit",
                distanceToDestinationMeters = null,
                deliveredAtEpochMillis = null,
                stationProofRefreshRequired = false,
                routing = RouteRuntimeState(),
            )
        }
    }

    fun locationRecorded(sample: RawLocationSample, queueCount: Int) {
        mutableState.update {
            it.copy(
                lastRawLocation = sample,
                queuedLocationCount = queueCount,
                statusMessage = "위치 기록됨 · 서버에서 확인될 때까지 휴대폰에 안전하게 보관합니다.",
            )
        }
    }

    /**
     * tripStatus and deliveredAt keep their earlier values when the result has null. Distance is
     * always overwritten, so a result without a distance clears the last known one.
     */
    fun uploadAttempted(result: TrackingUploadResult) {
        mutableState.update {
            it.copy(
                lastUploadResult = result,
                queuedLocationCount = result.pendingAfter,
                statusMessage = result.message,
                tripStatus = result.tripStatus ?: it.tripStatus,
                distanceToDestinationMeters = result.distanceToDestinationMeters,
                deliveredAtEpochMillis = result.deliveredAtEpochMillis ?: it.deliveredAtEpochMillis,
            )
        }
    }

    fun routeLoading() {
        // The current route is kept while loading, so a previously shown route stays visible. The
        // message depends on whether a route exists yet, and any earlier error code is cleared.
        mutableState.update { state ->
            state.copy(
                routing = state.routing.copy(
                    state = RouteLoadState.LOADING,
                    errorCode = null,
                    message = if (state.routing.route == null)
                        "현재 GPS를 기준으로 실도로 경로를 계산하는 중입니다."
                    else
                        "현재 GPS를 기준으로 경로와 도착 예정 시각을 갱신하는 중입니다.",
                ),
            )
        }
    }

    fun routeUpdated(route: RoadRoute) {
        // Builds a fresh RouteRuntimeState, which drops any errorCode left from an earlier
        // failure.
        mutableState.update {
            it.copy(
                routing = RouteRuntimeState(
                    state = RouteLoadState.READY,
                    route = route,
                    message = "${route.providerLabel} · ${route.trafficLabel}",
                ),
            )
        }
    }

    fun routeFailed(code: String?, message: String) {
        // Only the exact code ROUTING_NOT_CONFIGURED maps to DISABLED; any other code, including
        // null, maps to ERROR. The last good route is kept.
        mutableState.update {
            it.copy(
                routing = it.routing.copy(
                    state = if (code == "ROUTING_NOT_CONFIGURED") RouteLoadState.DISABLED else RouteLoadState.ERROR,
                    errorCode = code,
                    message = message,
                ),
            )
        }
    }

    /**
     * Ends the active session but keeps hasTrackingActivity true. If the server omits them, the
     * status falls back to delivered and the time to the device clock.
     */
    fun deliveryCompleted(result: TrackingUploadResult) {
        mutableState.update {
            it.copy(
                activeSession = null,
                activeDestination = null,
                activeCargo = null,
                lastUploadResult = result,
                tripStatus = result.tripStatus ?: "delivered",
                distanceToDestinationMeters = result.distanceToDestinationMeters,
                deliveredAtEpochMillis = result.deliveredAtEpochMillis ?: System.currentTimeMillis(),
                queuedLocationCount = result.pendingAfter,
                preparingResume = false,
                hasTrackingActivity = true,
                stationProofRefreshRequired = false,
                statusMessage = "배송 완료 · 물품 전달 확인이 서버에 반영되고 관제 알림이 생성되었습니다.",
            )
        }
    }

    fun stationProofVerified() {
        mutableState.update { it.copy(stationProofRefreshRequired = false) }
    }

    /**
     * The refresh flag set here is cleared by stationProofVerified, trackingStarted or
     * deliveryCompleted.
     */
    fun stationProofRejected(message: String) {
        mutableState.update {
            it.copy(
                statusMessage = message,
                stationProofRefreshRequired = true,
            )
        }
    }

    fun trackingNotice(message: String) {
        mutableState.update { it.copy(statusMessage = message) }
    }

    fun custodyMode(enabled: Boolean) {
        // Any change of custody mode, on or off, also lifts a custody pause.
        mutableState.update { it.copy(custodyPaused = false, serializedCustody = enabled) }
    }

    /**
     * The pause lasts until custodyMode or trackingStarted resets custodyPaused.
     */
    fun custodyPaused() {
        mutableState.update {
            it.copy(
                custodyPaused = true,
                statusMessage = "인수 결과 확인 중 · GPS 수집을 일시정지했습니다. 원래 인수 영수증 확인 전에는 완료로 표시하지 않습니다.",
            )
        }
    }

    /**
     * Ends the session but leaves tripStatus, queue count, routing and upload result as they were.
     */
    fun trackingStopped(message: String = "추적 종료 · 이후 위치는 수집하지 않습니다.") {
        mutableState.update {
            it.copy(activeSession = null, activeDestination = null, activeCargo = null, preparingResume = false, hasTrackingActivity = true, statusMessage = message)
        }
    }

    /**
     * Writes the same fields as trackingStopped, but the caller must supply the message.
     */
    fun trackingFailed(message: String) {
        mutableState.update {
            it.copy(activeSession = null, activeDestination = null, activeCargo = null, preparingResume = false, hasTrackingActivity = true, statusMessage = message)
        }
    }
}
