/*
 * Parses a return-route JSON payload and checks it against a session, returning a
 * MobileReturnRoute only after every check passes. A failed check throws IllegalArgumentException
 * from require, and a missing or mistyped key throws JSONException.
 */
package com.dorvonor.carrier.data

import org.json.JSONObject

object MobileReturnRouteJson {
    const val MAX_BYTES = 4_194_304

    fun parse(raw: String, session: MobileReturnSession): MobileReturnRoute {
        // The limit counts UTF-8 bytes, so a multibyte character counts more than once.
        require(raw.toByteArray(Charsets.UTF_8).size <= MAX_BYTES)
        MobileReturnJson.validateSession(session)
        val root = JSONObject(raw)
        require(root.getString("schema_version") == "routing.return-route.v1")
        val scope = session.context.scope
        // Each id must equal the session's own, so a payload for another shipment or session is
        // rejected.
        require(root.getString("organization_id") == scope.organizationId)
        require(root.getString("authority_id") == scope.authorityId)
        require(root.getString("shipment_id") == scope.shipmentId)
        require(root.getString("journey_id") == session.context.plan.journeyId)
        require(root.getString("trip_id") == session.tripId)
        require(root.getString("session_id") == session.sessionId)

        val eventId = root.getString("source_event_id")
        require(eventId.isNotBlank() && eventId.length <= 128)
        val sequence = root.strictEpochLong("source_sequence")
        val sourceTime = root.strictEpochLong("source_recorded_at_epoch_ms")
        require(sourceTime >= session.startedAtEpochMs)
        val route = TrackingApiJson.parseRoadRoute(root.getJSONObject("route"))
        require(route.provider in setOf("osrm", "tmap")) { "실제 도로 제공자의 복귀 경로가 필요합니다." }
        // OSRM routes must carry no traffic model, while tmap routes are not limited here.
        if (route.provider == "osrm") require(route.trafficModel == "none")
        val destination = requireNotNull(session.context.plan.origin).destination
        // The coordinates are compared with exact Double equality, so any rounding difference
        // rejects the route.
        require(
            route.destination.latitude == destination.latitude &&
                route.destination.longitude == destination.longitude
        ) { "원래 출발 거점과 다른 복귀 경로입니다." }
        return MobileReturnRoute(session, eventId, sequence, sourceTime, route)
    }

    /** Reads a whole number between 1 and 2^53 - 1. */
    private fun JSONObject.strictEpochLong(name: String): Long {
        val value = getDouble(name)
        // The modulo check rejects fractions, since 1.5 % 1.0 is 0.5. The upper bound is the
        // largest integer a double holds exactly, so toLong loses nothing.
        require(value.isFinite() && value % 1.0 == 0.0 && value in 1.0..9_007_199_254_740_991.0)
        return value.toLong()
    }
}
