/*
 * Pairs a list of route coordinates with its traffic level and a nullable speed value.
 */
package com.dorvonor.carrier.domain

data class TrafficRouteSegment(
    val level: TrafficLevel,
    val speedKph: Double?,
    val coordinates: List<RouteCoordinate>
)
