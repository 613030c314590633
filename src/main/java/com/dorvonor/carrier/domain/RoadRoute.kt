/*
 * Holds one fetched road route: its provider, traffic model, endpoints, path points, traffic
 * segments, distance, duration, ETA, fetch and expiry times, and a cache-hit flag.
 */
package com.dorvonor.carrier.domain

data class RoadRoute(
    val provider: String,
    val providerLabel: String,
    val trafficModel: String,
    val trafficLabel: String,
    val origin: RouteCoordinate,
    val destination: RouteCoordinate,
    val distanceMeters: Double,
    val durationSeconds: Long,
    val etaEpochMillis: Long,
    val fetchedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val coordinates: List<RouteCoordinate>,
    val trafficSegments: List<TrafficRouteSegment>,
    val cacheHit: Boolean,
)
