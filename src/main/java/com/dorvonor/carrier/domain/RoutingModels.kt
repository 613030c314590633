/*
 * Adjusts a route for display: once live traffic has expired, the route is relabelled as having no
 * traffic model and every segment's level becomes unknown.
 */
package com.dorvonor.carrier.domain

internal fun RoadRoute.withDisplayTrafficFreshness(nowEpochMillis: Long): RoadRoute =
    if (trafficModel == "live" && nowEpochMillis >= expiresAtEpochMillis) {
        copy(
            trafficModel = "none",
            trafficLabel = "교통정보 만료 · 갱신 대기",
            trafficSegments = trafficSegments.map { it.copy(TrafficLevel.UNKNOWN, null) },
        )
    } else {
        this
    }

internal fun RouteRuntimeState.displayRoute(nowEpochMillis: Long): RoadRoute? =
    route?.withDisplayTrafficFreshness(nowEpochMillis)
