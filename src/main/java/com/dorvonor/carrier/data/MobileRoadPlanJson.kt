/*
 * Validates a stored road-plan JSON reply against one shipment scope and builds a
 * MobileRoadPlanRead. read checks size and schema, then matches organization, authority and
 * shipment identity on both the envelope and the nested plan. It then checks endpoints, coordinate
 * bounds, traffic fields and timestamps, and finally recomputes the geometry SHA-256. Any failure
 * throws, either from require or from org.json, so a returned result has passed every check.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.TrafficLevel
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object MobileRoadPlanJson {
    /**
     * Limit of 4,194,304 bytes, measured on the encoded string, not its character count.
     */
    const val MAX_BYTES = 4 * 1024 * 1024

    fun read(raw: String, scope: CustodyDraftScope): MobileRoadPlanRead {
        require(raw.toByteArray().size <= MAX_BYTES)
        val value = JSONObject(raw)
        require(value.integer("schemaVersion", 1, 1) == 1L)
        value.sameIdentity(scope)
        val observedAt = value.integer("observedAtEpochMs")
        require(value.has("plan"))
        // The key must exist; an explicit null means no plan and returns after only the envelope
        // checks.
        if (value.isNull("plan")) return MobileRoadPlanRead(scope, null, observedAt)
        val planObject = value.getJSONObject("plan")
        planObject.sameIdentity(scope)
        require(planObject.integer("schemaVersion", 1, 1) == 1L)
        require(
            planObject.text("sourcePositionId") == scope.sourcePositionId &&
                planObject.text("destinationPositionId") == scope.destinationPositionId,
        )
        require(planObject.text("destinationFingerprint") == scope.destinationFingerprint)
        // Only the length is checked; the value is not compared to the scope.
        require(planObject.text("sourceDestinationFingerprint").length == 32)
        val origin = planObject.getJSONObject("origin").destination()
        val destination = planObject.getJSONObject("destination").destination()
        require(destination == scope.destination) { "배송에 배정된 도착지와 다른 계획입니다." }
        val routeObject = planObject.getJSONObject("route")
        // Counted on the raw array, so 1 or 50,001 points are rejected before TrackingApiJson
        // parses anything.
        val coordinateCount = routeObject.getJSONArray("coordinates").length()
        require(coordinateCount in 2..50_000)
        val route = TrackingApiJson.parseRoadRoute(routeObject)
        require(route.provider == "osrm" && route.trafficModel == "none")
        require(
            route.origin.latitude == origin.latitude &&
                route.origin.longitude == origin.longitude &&
                route.destination.latitude == destination.latitude &&
                route.destination.longitude == destination.longitude,
        )
        // Route and segment points must sit in the same latitude 33–39, longitude 124–132 box as
        // the endpoints.
        require(route.coordinates.all { it.latitude in 33.0..39.0 && it.longitude in 124.0..132.0 })
        require(
            route.trafficSegments.all { segment ->
                segment.level == TrafficLevel.UNKNOWN && segment.speedKph == null &&
                    segment.coordinates.all { it.latitude in 33.0..39.0 && it.longitude in 124.0..132.0 }
            },
        )
        require(route.expiresAtEpochMillis >= route.fetchedAtEpochMillis)
        val geometrySha = planObject.text("geometrySha256")
        require(Regex("[0-9a-f]{64}").matches(geometrySha))
        // The stored hash covers the route geometry as [longitude, latitude] pairs.
        val coordinates = JSONArray()
        // The digest covers this array's text, so it matches only if this serialization is
        // byte-identical to the one behind the stored hash.
        route.coordinates.forEach { coordinates.put(JSONArray().put(it.longitude).put(it.latitude)) }
        // Masking with 0xff turns byte -1 into 255, so each byte prints as two hex digits and the
        // result has 64.
        val serverGeometrySha = MessageDigest.getInstance("SHA-256")
            .digest(coordinates.toString().toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        require(geometrySha == serverGeometrySha) { "저장된 도로 좌표의 원문 대사가 맞지 않습니다." }
        val plannedAt = planObject.integer("plannedAtEpochMs")
        require(plannedAt <= observedAt)
        return MobileRoadPlanRead(
            scope,
            MobileRoadPlan(
                planObject.text("planId"),
                planObject.integer("version"),
                planObject.text("planCommandId"),
                origin,
                destination,
                planObject.integer("routeIndex", 0, 2).toInt(),
                geometrySha,
                route,
                plannedAt,
            ),
            observedAt,
        )
    }

    private fun JSONObject.destination(): DestinationConfig {
        val latitude = number("latitude")
        val longitude = number("longitude")
        val radiusM = number("radius_m")
        // Radius must exceed 0 and be at most 10,000.
        require(latitude in 33.0..39.0 && longitude in 124.0..132.0 && radiusM > 0.0 && radiusM <= 10_000.0)
        return DestinationConfig(text("label", 300), latitude, longitude, radiusM)
    }

    private fun JSONObject.sameIdentity(scope: CustodyDraftScope) {
        require(
            text("organizationId") == scope.organizationId &&
                text("authorityId") == scope.authorityId &&
                text("shipmentId") == scope.shipmentId,
        ) { "다른 배송의 경로 계획은 표시하지 않습니다." }
    }

    /**
     * A missing key throws in get, and a non-string value casts to null and fails. Blank text or
     * more than max characters, 160 by default, is rejected.
     */
    private fun JSONObject.text(name: String, max: Int = 160) =
        requireNotNull(get(name) as? String) { "경로 계획의 식별 정보를 확인하지 못했습니다." }
            .also { require(it.isNotBlank() && it.length <= max) }

    private fun JSONObject.number(name: String) =
        requireNotNull((get(name) as? Number)?.toDouble()) { "경로 계획의 숫자 형식을 확인하지 못했습니다." }
            .also { require(it.isFinite()) }

    /**
     * Bounds default to 1..2^53−1, the largest integer a double holds exactly; 2.5 fails while 2.0
     * becomes 2L.
     */
    private fun JSONObject.integer(name: String, min: Long = 1, max: Long = 9_007_199_254_740_991L) =
        number(name).also { require(it % 1.0 == 0.0 && it in min.toDouble()..max.toDouble()) }.toLong()
}
