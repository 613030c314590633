/*
 * Checks a raw outbound route response against a custody draft scope before the route is stored.
 * parse reads the same string twice: once as a JSONObject for the identity and source fields, and
 * once through TrackingApiJson.parseRouteResponse for the typed route. Any failed check throws
 * from require, and a missing or mistyped field throws from the org.json getters, so a route is
 * returned only when every check passes.
 */
package com.dorvonor.carrier.data

import org.json.JSONObject

/** outbound route 응답을 적재 전 prerequisite gate로 검증한다. */
internal object MobileOutboundRouteJson {
    const val MAX_BYTES: Int = 4 * 1024 * 1024

    fun parse(raw: String, scope: CustodyDraftScope): RouteApiResponse {
        // The limit counts UTF-8 bytes, not characters, so each three-byte Hangul character uses
        // three bytes of the budget; the check runs before any parsing.
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
        val accepted = JSONObject(raw)
        require(
            accepted.getString("authority_id") == scope.authorityId &&
                accepted.getString("shipment_id") == scope.shipmentId &&
                accepted.getString("device_id") == scope.deviceId,
        )
        val route = TrackingApiJson.parseRouteResponse(raw)
        // mobile route evidence는 destination·server provenance·phone provenance를 묶은 tuple만 검증한다.
        require(
            route.organizationId == scope.organizationId &&
                route.tripId == scope.tripId &&
                route.sessionId == scope.sessionId,
        )
        val sourceEventId = accepted.getString("source_event_id")
        require(sourceEventId.isNotBlank() && sourceEventId.length <= 128)
        // positiveInteger accepts whole numbers of at least 1, so 3.0 passes while 3.5, 0 or a
        // negative value is rejected.
        val sourceSequence = accepted.positiveInteger("source_sequence")
        val sourceRecordedAt = accepted.positiveInteger("source_recorded_at_epoch_ms")
        // The recorded time may equal the scope start but not come before it.
        require(sourceRecordedAt >= scope.startedAtEpochMillis)
        // 실제 도로 제공자의 navigation geometry가 있어야 적재를 허용한다.
        require(route.route.provider in setOf("osrm", "tmap")) {
            "실제 도로 제공자의 배송 경로가 필요합니다."
        }
        // The coordinates are compared as doubles with exact equality, so even a tiny rounding
        // difference rejects the route.
        require(
            route.route.destination.latitude == scope.destination.latitude &&
                route.route.destination.longitude == scope.destination.longitude,
        ) { "원래 목적지와 다른 배송 경로입니다." }
        return route
    }

    private fun JSONObject.positiveInteger(name: String): Long {
        val value = getDouble(name)
        require(value.isFinite() && value % 1.0 == 0.0 && value >= 1.0 && value <= 9_007_199_254_740_991.0)
        return value.toLong()
    }
}
