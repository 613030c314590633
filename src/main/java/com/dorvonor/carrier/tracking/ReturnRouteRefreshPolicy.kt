/*
 * Decides when a server-accepted return point should trigger a route refresh, and backs off after
 * failed refreshes. Callers claim first, then report succeeded or failed; reset clears all state.
 */
package com.dorvonor.carrier.tracking

import com.dorvonor.carrier.data.MobileReturnLocation
import com.dorvonor.carrier.domain.PermissionQuality
import com.dorvonor.carrier.domain.RawLocationSample
import com.dorvonor.carrier.domain.TrackingRules

internal class ReturnRouteRefreshPolicy {
    private var attemptedAt = 0L
    private var failures = 0
    private var retryAt = 0L
    private var previous: RawLocationSample? = null

    fun reset() {
        attemptedAt = 0
        previous = null
        failures = 0
        retryAt = 0
    }

    fun claim(point: MobileReturnLocation?, now: Long): Boolean {
        // Points that are missing or not precise are rejected, and so is any claim while the
        // backoff window is open.
        if (point == null || point.permissionQuality != "precise" || now < retryAt) return false
        // The accuracy must be finite and between 0 and 50 m.
        val accuracy = point.accuracyMeters?.takeIf { it.isFinite() && it in 0.0..50.0 } ?: return false
        val sample = RawLocationSample(
            point.latitude, point.longitude, accuracy.toFloat(), null, null, null,
            "server-accepted-return", point.recordedAtEpochMs, point.receivedAtEpochMs,
            PermissionQuality.PRECISE, point.isMock)
        // The attempt time and sample are recorded only when a refresh is granted.
        if (!TrackingRules.shouldRefreshRoute(attemptedAt, previous, sample, now)) return false
        attemptedAt = now
        previous = sample
        return true
    }

    fun succeeded() {
        failures = 0
        retryAt = 0
    }

    fun failed(now: Long) {
        // With 1 to 4 failures the wait is 60, 120 and 240 s, then 480 capped to 300 s.
        failures = (failures + 1).coerceAtMost(4)
        // Backoff doubles from 60 s per failure, capped at 5 minutes.
        retryAt = now + (60_000L shl (failures - 1))
            .coerceAtMost(300_000L)
    }
}
