package com.dorvonor.carrier.domain

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Checks a delivery's session and destination before it is stored or started, and throttles route
 * refreshes. The validators return the problems found; an empty list means valid.
 */
object TrackingRules {
    private const val ROUTE_REFRESH_MIN_INTERVAL_MILLIS = 60_000L
    private const val ROUTE_REFRESH_MAX_INTERVAL_MILLIS = 300_000L
    private const val ROUTE_REFRESH_MIN_DISTANCE_METERS = 100.0

    fun validateSession(session: TrackingSession): List<String> = buildList {
        if (session.organizationId.isBlank()) add("조직 ID를 입력하세요.")
        if (session.tripId.isBlank()) add("운송 ID를 입력하세요.")
        if (session.sessionId.isBlank()) add("세션 ID가 없습니다.")
        if (session.startedAtEpochMillis <= 0) add("운송 시작 시각이 올바르지 않습니다.")
    }

    fun validateDestination(destination: DestinationConfig): List<String> = buildList {
        if (destination.label.isBlank() || destination.label.length > 200) add("도착지 이름을 200자 이내로 입력하세요.")
        if (!destination.latitude.isFinite() || destination.latitude !in -90.0..90.0) add("도착지 위도가 올바르지 않습니다.")
        if (!destination.longitude.isFinite() || destination.longitude !in -180.0..180.0) add("도착지 경도가 올바르지 않습니다.")
        if (!destination.radiusMeters.isFinite() || destination.radiusMeters !in 10.0..5_000.0) add("도착 반경은 10~5,000m여야 합니다.")
    }

    /**
     * The first sample always refreshes. After that a refresh needs a minute since the last
     * attempt and 100 m of movement, or five minutes whatever the movement.
     */
    fun shouldRefreshRoute(
        lastAttemptAtEpochMillis: Long,
        previous: RawLocationSample?,
        sample: RawLocationSample,
        nowEpochMillis: Long,
    ): Boolean {
        if (previous == null) return true
        val elapsed = nowEpochMillis - lastAttemptAtEpochMillis
        if (elapsed >= ROUTE_REFRESH_MAX_INTERVAL_MILLIS) return true
        return elapsed >= ROUTE_REFRESH_MIN_INTERVAL_MILLIS &&
            distanceMeters(previous, sample) >= ROUTE_REFRESH_MIN_DISTANCE_METERS
    }

    private fun distanceMeters(from: RawLocationSample, to: RawLocationSample): Double {
        val lat1 = Math.toRadians(from.latitude)
        val lat2 = Math.toRadians(to.latitude)
        val a = sin((lat2 - lat1) / 2).pow(2) +
            cos(lat1) * cos(lat2) * sin(Math.toRadians(to.longitude - from.longitude) / 2).pow(2)
        return 2 * 6_371_000.0 * asin(sqrt(a))
    }
}
