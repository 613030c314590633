/*
 * Pure helpers that turn map size, load state, position availability and ETA minutes into padding
 * and fixed display text for the active trip map. activeMapPositionKind chooses a kind, and the
 * label and recenter functions map each kind to its own string.
 */
package com.dorvonor.carrier.ui

import kotlin.math.min

/**
 * Padding is a fifth of the shorter side, capped at 84. For example, 300x1000 gives 60, 1000x1000
 * gives 84, and any side under 64 gives null.
 */
internal fun activeMapPadding(widthPx: Int, heightPx: Int): Int? {
    val shortest = min(widthPx, heightPx)
    return if (shortest < 64) null else min(84, shortest / 5)
}

internal fun activeMapLoadMessage(state: ActiveMapLoadState): String? = when (state) {
    ActiveMapLoadState.LOADING -> "지도를 불러오고 있습니다"
    ActiveMapLoadState.SLOW -> "지도 연결이 늦어지고 있습니다"
    ActiveMapLoadState.ERROR -> "지도를 불러오지 못했습니다"
    ActiveMapLoadState.READY -> null
}

internal fun activeMapPositionKind(hasCurrent: Boolean, hasArchived: Boolean): ActiveMapPositionKind =
    when {
        hasCurrent -> ActiveMapPositionKind.CURRENT
        hasArchived -> ActiveMapPositionKind.ARCHIVED
        else -> ActiveMapPositionKind.NONE
    }

internal fun activeMapPositionLabel(kind: ActiveMapPositionKind): String = when (kind) {
    ActiveMapPositionKind.CURRENT -> "청록: 현재 GPS · 황색: 도착지"
    ActiveMapPositionKind.ARCHIVED -> "청록: 마지막 기록 위치 · 황색: 도착지"
    ActiveMapPositionKind.PLANNED -> "청록: 계획 출발지 · 황색: 도착지 · 현재 GPS가 아닙니다"
    ActiveMapPositionKind.NONE -> "첫 GPS 수신 대기"
}

internal fun activeMapRecenterLabel(kind: ActiveMapPositionKind): String = when (kind) {
    ActiveMapPositionKind.ARCHIVED -> "마지막 위치"
    ActiveMapPositionKind.PLANNED -> "출발지 보기"
    else -> "현재 위치"
}

/**
 * Zero minutes shows a separate text instead of a zero count.
 */
internal fun activeMapEtaDuration(minutes: Long): String =
    if (minutes == 0L) "약 1분 미만" else "약 ${minutes}분"
