/*
 * Turns a chosen walking route, the latest location fix and a target into one guidance state for
 * the pilot screen. pilotGuidance checks conditions in a fixed order: car transport, a stale fix,
 * weak accuracy, arrival within the target radius, then a missing or mismatched route. It returns
 * the first one that applies, before any projection is done. Otherwise it builds cumulative
 * along-route distances, projects the fix onto every segment, and reports off-route, ambiguous or
 * on-route. An on-route result carries remaining distance, scaled minutes, progress and an
 * optional upcoming turn. The helpers distance, bearing and guideDistance are used throughout.
 */
package com.dorvonor.carrier.pilot

import java.util.Locale
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import org.json.JSONObject

/**
 * A point of the guidance geometry: x is the longitude and y the latitude, in degrees.
 */
internal data class GuidePoint(val x: Double, val y: Double)

/**
 * The card chooses its colour from state. remainingMeters, minutes and progress are set only in
 * ON_ROUTE results, so every other state leaves them null.
 */
data class PilotGuidance(
  val state: String,
  val title: String,
  val detail: String,
  val remainingMeters: Double? = null,
  val minutes: Int? = null,
  val progress: Float? = null,
)

/**
 * Longitude becomes x and latitude becomes y; getDouble throws if either key is missing or not
 * numeric.
 */
private fun point(json: JSONObject): GuidePoint {
    return GuidePoint(json.getDouble("longitude"), json.getDouble("latitude"))
}

// Haversine distance in metres.
private fun distance(a: GuidePoint, b: GuidePoint): Double {
    val earthRadius = 6_371_008.8
    val latDelta = Math.toRadians(b.y - a.y)
    val lonDelta = Math.toRadians(b.x - a.x)
    val first = kotlin.math.sin(latDelta / 2)
    val second = kotlin.math.sin(lonDelta / 2)
    val value = first * first +
        cos(Math.toRadians(a.y)) * cos(Math.toRadians(b.y)) * second * second
    // coerceIn stops rounding error from pushing the square root above 1, where asin would return
    // NaN.
    return earthRadius * 2 * asin(kotlin.math.sqrt(value).coerceIn(0.0, 1.0))
}

/**
 * At 1,000 m and above it prints one decimal in km, e.g. 1,234 gives "1.2km". Below that it rounds
 * to the nearest 10 m, e.g. 347 gives "350m".
 */
fun guideDistance(m: Double): String {
    if (m >= 1_000) return String.format(Locale.KOREA, "%.1fkm", m / 1_000)
    val rounded = ((m / 10).roundToInt() * 10).toInt()
    return "${rounded}m"
}

fun pilotGuidance(
    route: JSONObject?,
    fix: JSONObject?,
    target: JSONObject,
    now: Long,
    preparing: Boolean = false,
): PilotGuidance {
    val targetName = target.getString("label")
    if (route?.optString("transport") == "CAR") return PilotGuidance(
        "CAR_PROVIDER_REQUIRED",
        "차량 경로 안내 연결이 필요합니다",
        "보행용 방향·소요시간을 차량 안내에 사용하지 않습니다.",
    )
    // A fix older than 60 s, or stamped more than 10 s in the future, counts as missing. A missing
    // captured_at reads as 0, so it is stale for any real epoch time in now.
    if (fix == null || now - fix.optLong("captured_at") !in -10_000..60_000) return PilotGuidance(
        "WAIT",
        "현재 위치를 확인하고 있습니다",
        "${targetName}까지 안내 · 위치 권한과 GPS를 확인해 주세요.",
    )
    val accuracy = fix.optDouble("accuracy_m", Double.NaN).takeIf(Double::isFinite)
    // Missing, non-finite, negative or over-50 m accuracy withholds direction and distance.
    if (accuracy == null || accuracy !in 0.0..50.0) return PilotGuidance(
        "WEAK",
        "GPS 신호가 불안정합니다",
        "정확한 위치가 확인될 때까지 방향·남은 거리 안내를 보류합니다.",
    )
    val current = point(fix)
    val targetPoint = point(target)
    // The radius defaults to 75 m and is clamped to 10–200 m, so an extreme radius_m cannot shrink
    // or widen arrival without limit.
    val targetRadius = target.optDouble("radius_m", 75.0).coerceIn(10.0, 200.0)
    if (distance(current, targetPoint) <= targetRadius) return PilotGuidance(
        "NEAR",
        "목적지 근처입니다",
        "$targetName · ${if (preparing) "아직 출고 전입니다. 출고 QR 확인 후 이동하세요." else "안전한 곳에 멈춰 목적지 QR을 인증해 주세요. 도착만으로 인계 처리되지 않습니다."}",
    )
    val geometry = route?.optJSONArray("geometry")
    if (geometry == null || geometry.length() < 2) return PilotGuidance(
        "NO_ROUTE",
        "다음 목적지 · $targetName",
        "선택된 보행 경로가 없어 방향과 도착시간을 계산하지 않습니다. 다음 운행 준비에서 경로를 선택해 주세요.",
    )

    val polyline = (0 until geometry.length()).map {
        val pair = geometry.getJSONArray(it)
        GuidePoint(pair.getDouble(0), pair.getDouble(1))
    }
    // A route whose last point is more than 100 m from the target is refused, even if it is
    // otherwise valid.
    if (distance(polyline.last(), targetPoint) > 100.0) return PilotGuidance(
        "NO_ROUTE",
        "다음 목적지 · $targetName",
        "현재 목적지와 맞는 경로가 없습니다. 기존 경로를 다른 방문의 안내로 사용하지 않습니다.",
    )
    // cumulative[i] is the walked distance from the first point to point i. Index 0 stays 0, so
    // the last entry is the route length.
    val cumulative = DoubleArray(polyline.size)
    for (index in 1 until polyline.size) cumulative[index] =
        cumulative[index - 1] + distance(polyline[index - 1], polyline[index])
    val routeLength = cumulative.last()
    if (routeLength < 1.0) return PilotGuidance(
        "NO_ROUTE",
        "경로를 다시 선택해 주세요",
        "유효한 보행 구간이 없습니다.",
    )

    data class Projection(val index: Int, val away: Double, val along: Double)
    // Project the current position onto each segment using a local equirectangular approximation.
    val projections = (1 until polyline.size).map { index ->
        val start = polyline[index - 1]
        val end = polyline[index]
        // Longitude differences are multiplied by cos(latitude) so x and y degrees are comparable.
        // For example, at 37° a degree of longitude counts as about 0.8 of a degree of latitude.
        val scale = kotlin.math.cos(Math.toRadians(current.y))
        val dx = (end.x - start.x) * scale
        val dy = end.y - start.y
        val lengthSquared = dx * dx + dy * dy
        // ratio is the clamped projection parameter along the segment; a near-zero-length segment
        // snaps to its start.
        val ratio = if (lengthSquared < 1e-18) 0.0 else (
            (((current.x - start.x) * scale) * dx + (current.y - start.y) * dy) / lengthSquared
        ).coerceIn(0.0, 1.0)
        val snapped = GuidePoint(start.x + ratio * (end.x - start.x), start.y + ratio * dy)
        // along interpolates the cumulative distance at the snapped point, so it stays on the same
        // scale as routeLength.
        Projection(index, distance(current, snapped), cumulative[index - 1] + ratio * (cumulative[index] - cumulative[index - 1]))
    }.sortedBy { it.away }
    val nearest = projections.first()
    // The off-route tolerance is 35 m up to 17.5 m accuracy and twice the accuracy above that,
    // e.g. 30 m accuracy allows 60 m.
    if (nearest.away > maxOf(35.0, accuracy * 2)) return PilotGuidance(
        "OFF_ROUTE",
        "예정 경로에서 벗어났습니다",
        "경로까지 약 ${guideDistance(nearest.away)} · 안전한 곳에서 지도와 현장 통행 안내를 확인하세요. 자동 재탐색은 하지 않습니다.",
    )
    // A second segment within 3 m of the nearest one, but more than 100 m away along the route,
    // means the path overlaps itself, so the position is ambiguous.
    if (projections.drop(1).any { it.away <= nearest.away + 3 && kotlin.math.abs(it.along - nearest.along) > 100 }) {
        return PilotGuidance(
            "AMBIGUOUS",
            "갈림길에서 위치를 확인 중입니다",
            "경로가 겹치는 구간입니다. 방향 안내를 보류하고 지도를 표시합니다.",
        )
    }

    val remaining = (routeLength - nearest.along).coerceAtLeast(0.0)
    // The duration is scaled by the remaining fraction and rounded up to whole minutes, with a
    // minimum of 1. For example, 600,000 ms with half remaining gives 5. The 1e-9 stops an exact
    // value from gaining an extra minute.
    val minutes = route?.optDouble("duration_ms")?.takeIf { it.isFinite() && it > 0 }
        ?.let { kotlin.math.ceil(it * (remaining / routeLength) / 60_000 - 1e-9).toInt().coerceAtLeast(1) }
    // Scans vertices from the nearest segment's end onward, excluding the final point. It returns
    // the first announced turn lying 20–250 m ahead.
    for (index in maxOf(1, nearest.index) until polyline.lastIndex) {
        val distanceToAnchor = cumulative[index] - nearest.along
        if (distanceToAnchor !in 20.0..250.0) continue
        var previous = index - 1
        // previous and next move outward until they are at least 20 m from the vertex, so tiny
        // kinks are measured over a longer baseline. A side still under 12 m, where the route
        // ends, is skipped.
        while (previous > 0 && cumulative[index] - cumulative[previous] < 20.0) previous--
        var next = index + 1
        while (next < polyline.lastIndex && cumulative[next] - cumulative[index] < 20.0) next++
        if (cumulative[index] - cumulative[previous] < 12.0 || cumulative[next] - cumulative[index] < 12.0) continue
        // Turn angle normalized to -180..180 degrees.
        val delta = (((bearing(polyline[index], polyline[next]) - bearing(polyline[previous], polyline[index]) + 540) % 360) - 180)
        // Only turns between 40° and 135° are announced. A positive delta, a clockwise bearing
        // change, is a right turn.
        if (kotlin.math.abs(delta) in 40.0..135.0) {
            val direction = if (delta > 0) "오른쪽" else "왼쪽"
            val instruction = "약 ${guideDistance(distanceToAnchor)} 앞 ${direction}으로 이어지는 길"
            return PilotGuidance(
                "ON_ROUTE",
                instruction,
                "$targetName · ${if (preparing) "출발 전 미리보기 · " else ""}보행 참고 안내 · 교통·신호 대기 미반영",
                remaining,
                minutes,
                (nearest.along / routeLength).toFloat(),
            )
        }
    }
    // With no qualifying turn ahead, the result is a plain follow-the-route instruction carrying
    // the same figures.
    return PilotGuidance(
        "ON_ROUTE",
        "예정 보행 경로를 따라 이동하세요",
        "$targetName · ${if (preparing) "출발 전 미리보기 · " else ""}보행 참고 안내 · 교통·신호 대기 미반영",
        remaining,
        minutes,
        (nearest.along / routeLength).toFloat(),
    )
}

/**
 * Bearing in degrees clockwise from north, in -180..180, using the same cos(latitude) scaling as
 * the projection.
 */
private fun bearing(a: GuidePoint, b: GuidePoint): Double {
    val scale = cos(Math.toRadians(a.y))
    return atan2((b.x - a.x) * scale, b.y - a.y) * 180 / Math.PI
}
