/*
 * Pure functions that turn a return-trip attempt, tracking phase, shipment and last GPS timestamp
 * into UI decisions and Korean status texts. journeyGpsPresentation first sorts the GPS timestamp
 * into a freshness class through journeyGpsFreshness, then picks three texts (stage, tracking,
 * last position), each by a first-match when chain. In all three chains completion, and in the
 * stage chain also an ARRIVED status, outranks the tracking phase. No state is shared; the caller
 * passes in the current time, so results depend only on the arguments.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileReturnAttempt
import com.dorvonor.carrier.data.MobileReturnSession
import com.dorvonor.carrier.data.MobileReturnState
import com.dorvonor.carrier.data.MobileReturnStatus
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.tracking.ReturnTrackingPhase

/**
 * Only a pending attempt needs recovery: with a cancellation draft the cancellation result is
 * recovered, otherwise the original request's result; a null or non-pending attempt gives NONE.
 */
internal fun journeyRequestRecovery(attempt: MobileReturnAttempt?): JourneyRequestRecovery = when {
    attempt == null || !attempt.pending -> JourneyRequestRecovery.NONE
    attempt.cancellationDraft != null -> JourneyRequestRecovery.CANCELLATION_RESULT
    else -> JourneyRequestRecovery.ORIGINAL_RESULT
}

/**
 * Pausing GPS is offered only in the TRACKING phase; a null or any other phase gives false.
 */
internal fun journeyPendingUi(
    attempt: MobileReturnAttempt?,
    phase: ReturnTrackingPhase?
): JourneyPendingUi = JourneyPendingUi(
    recovery = journeyRequestRecovery(attempt),
    canPauseGps = phase == ReturnTrackingPhase.TRACKING
)

/**
 * All four conditions must hold, so an IN_CUSTODY shipment with a grant id but tracking already
 * started is rejected.
 */
internal fun canPrepareJourney(shipment: MobileShipment): Boolean =
    shipment.status in setOf("BOUND", "IN_CUSTODY") &&
        shipment.load.grantId != null &&
        shipment.tracking.status == "NOT_STARTED" &&
        shipment.receiveReceipt == null

// Two sessions are the same journey when they match apart from the raw response text.
internal fun sameJourneySession(first: MobileReturnSession?, second: MobileReturnSession?): Boolean =
    first != null && second != null &&
        first.copy(raw = "") == second.copy(raw = "")

// Latest update wins; on equal timestamps a completed state is preferred.
internal fun journeyObservation(
    session: MobileReturnSession?,
    vararg candidates: MobileReturnState?
): MobileReturnState? = candidates
    .filterNotNull()
    .filter { sameJourneySession(it.session, session) }
    .maxWithOrNull(
        compareBy<MobileReturnState> { it.updatedAtEpochMs }
            .thenBy { it.status == MobileReturnStatus.COMPLETED }
    )

/**
 * Order matters: a null or non-positive time is MISSING before any comparison, and a future time
 * is CLOCK_AHEAD before its age is checked. With now 1,000,000, a time of 870,000 is 130,000 ms
 * old and STALE, while 880,000 is exactly 120,000 ms old and still RECENT because the bound is
 * strict.
 */
internal fun journeyGpsFreshness(recordedAtEpochMs: Long?, nowEpochMs: Long): JourneyGpsFreshness = when {
    recordedAtEpochMs == null || recordedAtEpochMs <= 0L -> JourneyGpsFreshness.MISSING
    recordedAtEpochMs > nowEpochMs -> JourneyGpsFreshness.CLOCK_AHEAD
    nowEpochMs - recordedAtEpochMs > 120_000L -> JourneyGpsFreshness.STALE
    else -> JourneyGpsFreshness.RECENT
}

internal fun journeyGpsRecent(recordedAtEpochMs: Long?, nowEpochMs: Long): Boolean =
    journeyGpsFreshness(recordedAtEpochMs, nowEpochMs) == JourneyGpsFreshness.RECENT

internal fun journeyGpsPresentation(
    phase: ReturnTrackingPhase?,
    completed: Boolean,
    observedStatus: MobileReturnStatus?,
    queuedCount: Int,
    recordedAtEpochMs: Long?,
    nowEpochMs: Long
): JourneyGpsPresentation {
    val freshness = journeyGpsFreshness(recordedAtEpochMs, nowEpochMs)
    // Active tracking needs both the TRACKING phase and no completion, so a completed journey
    // never counts as tracking.
    val recentTracking = phase == ReturnTrackingPhase.TRACKING && !completed
    val stage = when {
        completed -> "왕복 운행 완료"
        observedStatus == MobileReturnStatus.ARRIVED -> {
            // The QR end instruction appears only while tracking with a recent fix; otherwise the
            // arrival is only confirmed as a record.
            if (recentTracking && freshness == JourneyGpsFreshness.RECENT) "출발지 A 도착 · QR 인증 후 종료" else "출발지 A 도착 기록 확인"
        }
        recentTracking -> "출발지 A로 복귀 중"
        phase == ReturnTrackingPhase.PREPARING -> "복귀 GPS 준비"
        phase == ReturnTrackingPhase.PAUSING || phase == ReturnTrackingPhase.PAUSED -> "복귀 일시정지"
        phase == ReturnTrackingPhase.BLOCKED -> "복귀 GPS 확인 필요"
        else -> "복귀 운행이 보관되어 있습니다"
    }
    val tracking = when {
        // After completion, phases that may still collect (PREPARING, TRACKING, PAUSING) say the
        // GPS shutdown is being checked; any other phase says collection has ended.
        completed -> when (phase) {
            ReturnTrackingPhase.PREPARING,
            ReturnTrackingPhase.TRACKING,
            ReturnTrackingPhase.PAUSING -> "완료 기록을 확인했습니다. GPS 종료 상태를 확인하고 있습니다."
            else -> "GPS 수집이 종료됐습니다."
        }
        recentTracking -> when {
            // Queued uploads outrank freshness: with 3 queued points the count is shown even when
            // the last fix is recent.
            queuedCount > 0 -> "GPS 공유 중 · 서버 반영 대기 ${queuedCount}건"
            freshness == JourneyGpsFreshness.RECENT -> "GPS 공유 중 · 최근 위치 서버 확인"
            else -> "GPS 공유 중 · 새 위치 수신 확인 중"
        }
        phase == ReturnTrackingPhase.PREPARING -> "원래 복귀 기록을 확인하고 있습니다. 아직 GPS는 꺼져 있습니다."
        phase == ReturnTrackingPhase.PAUSING -> "새 위치 수집을 멈췄습니다. 마지막 전송 결과를 확인하고 있습니다."
        phase == ReturnTrackingPhase.PAUSED -> "GPS 공유를 잠시 멈췄습니다. 새 위치는 수집하지 않습니다."
        phase == ReturnTrackingPhase.BLOCKED -> "GPS 공유가 중단됐습니다. 아래 상세 사유를 확인해 주세요."
        else -> "GPS 공유가 꺼져 있습니다. 이동을 계속하려면 직접 재개해 주세요."
    }
    val last = when {
        // Clock and missing-position warnings outrank completion and phase, so a completed journey
        // with a future timestamp still shows the clock warning.
        freshness == JourneyGpsFreshness.CLOCK_AHEAD -> "저장된 GPS의 측정 시각이 휴대폰 시각보다 앞섭니다. 자동 날짜·시간 설정을 확인해 주세요."
        freshness == JourneyGpsFreshness.MISSING -> "아직 서버에 저장된 복귀 위치가 없습니다."
        completed -> "완료 전 마지막 위치 기록입니다. 현재 위치를 새로 수집한 것이 아닙니다."
        recentTracking && freshness == JourneyGpsFreshness.STALE -> "마지막 GPS 측정 후 2분이 지났습니다. 위치 권한과 통신 상태를 확인해 주세요."
        recentTracking -> "최근 측정한 위치가 서버에 저장됐습니다. 화면 새로고침은 GPS 수집과 별개입니다."
        phase == ReturnTrackingPhase.PREPARING -> "이전에 저장된 위치입니다. GPS 준비가 끝나면 새 위치를 확인합니다."
        phase == ReturnTrackingPhase.PAUSING -> "표시된 위치는 마지막 측정 기록입니다. 남은 전송을 확인하는 동안 새 위치는 수집하지 않습니다."
        // STALE reaches this branch only when tracking is inactive and the phase is neither
        // PREPARING nor PAUSING.
        freshness == JourneyGpsFreshness.STALE -> "측정 후 2분이 지난 마지막 기록입니다. GPS 공유가 꺼져 있어 현재 위치는 확인하지 않습니다."
        else -> "마지막으로 저장된 위치입니다. GPS 공유가 꺼져 있어 현재 위치는 확인하지 않습니다."
    }
    return JourneyGpsPresentation(stage, tracking, last)
}
