/*
 * Converts between the tracking API's JSON and the domain types. envelope builds an upload body
 * from a run config and already-serialized event objects. parseResponse reads the upload reply
 * leniently, through the optNullable helpers, so that trip-level fields can fall back to
 * root-level ones. parseRouteResponse and parseRoadRoute read a route strictly, with get calls and
 * require checks, so a missing key, wrong schema or out-of-range value throws instead of yielding
 * a partial route. No state is kept between calls.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.RoadRoute
import com.dorvonor.carrier.domain.RouteCoordinate
import com.dorvonor.carrier.domain.ServerAlert
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.TrafficLevel
import com.dorvonor.carrier.domain.TrafficRouteSegment
import kotlin.math.ceil
import org.json.JSONArray
import org.json.JSONObject

object TrackingApiJson {
    fun envelope(
        run: TrackingRunConfig,
        eventJsonObjects: List<String>,
    ): String {
        val root = JSONObject()
        val session = JSONObject()
            .put("organization_id", run.session.organizationId)
            .put("trip_id", run.session.tripId)
            .put("session_id", run.session.sessionId)
            .put("device_id", run.deviceId)
            .put("started_at_epoch_ms", run.session.startedAtEpochMillis)
            .put(
                "destination",
                JSONObject()
                    .put("label", run.destination.label)
                    .put("latitude", run.destination.latitude)
                    .put("longitude", run.destination.longitude)
                    .put("radius_m", run.destination.radiusMeters),
            )
            .put(
                "cargo",
                JSONObject()
                    .put("description", run.cargo.description)
                    .put("quantity", run.cargo.quantity ?: JSONObject.NULL)
                    .put("unit", run.cargo.unit ?: JSONObject.NULL),
            )
        val events = JSONArray()
        // Each event string is parsed back into a JSONObject so that events nest as objects rather
        // than quoted strings, and a malformed string throws JSONException here.
        eventJsonObjects.forEach { events.put(JSONObject(it)) }
        return root.put("session", session).put("events", events).toString()
    }

    /**
     * Uses only opt accessors, so missing sections give nulls or empty sets, and only a root that
     * is not a JSON object throws; when trip is absent every trip field falls back to its root key
     * or stays null.
     */
    fun parseResponse(json: String): TrackingApiResponse {
        val root = JSONObject(json)
        val trip = root.optJSONObject("trip")
        // Prefer "new_alerts", fall back to "alerts", otherwise no alerts.
        val alertsJson = root.optJSONArray("new_alerts") ?: root.optJSONArray("alerts") ?: JSONArray()
        val accepted = stringSet(root.optJSONArray("accepted_event_ids"))
        val duplicate = stringSet(root.optJSONArray("duplicate_event_ids"))
        return TrackingApiResponse(
            acceptedEventIds = accepted,
            duplicateEventIds = duplicate,
            tripStatus = optNullableString(trip, "status")
                ?: optNullableString(root, "trip_status"),
            distanceToDestinationMeters = optNullableDouble(trip, "distance_to_destination_m")
                ?: optNullableDouble(root, "distance_to_destination_m"),
            deliveredAtEpochMillis = optNullableLong(trip, "delivered_at_epoch_ms")
                ?: optNullableLong(root, "delivered_at_epoch_ms"),
            serverTimeEpochMillis = optNullableLong(root, "server_time_epoch_ms"),
            alerts = buildList {
                for (index in 0 until alertsJson.length()) {
                    // Entries that are not objects, or that have no non-blank id, are skipped
                    // without failing the response; the other alert fields take optString's
                    // default when absent.
                    val item = alertsJson.optJSONObject(index) ?: continue
                    val id = optNullableString(item, "id") ?: continue
                    add(
                        ServerAlert(
                            id = id,
                            type = item.optString("type"),
                            title = item.optString("title"),
                            message = item.optString("message"),
                        ),
                    )
                }
            },
            organizationId = optNullableString(trip, "organization_id"),
            tripId = optNullableString(trip, "trip_id"),
            sessionId = optNullableString(trip, "session_id"),
            deviceId = optNullableString(trip, "device_id"),
            completionId = optNullableString(trip, "completion_id"),
            arrivalProofId = optNullableString(
                trip?.optJSONObject("station_arrival_proof"),
                "proof_id",
            ),
        )
    }

    fun parseRouteResponse(json: String): RouteApiResponse {
        val root = JSONObject(json)
        // The schema check runs before any other field is read, so a reply of another version
        // fails at once.
        require(root.getString("schema_version") == "routing.trip-route.v1") {
            "Unexpected trip route schema"
        }
        return RouteApiResponse(
            organizationId = root.getString("organization_id"),
            tripId = root.getString("trip_id"),
            sessionId = root.getString("session_id"),
            route = parseRoadRoute(root.getJSONObject("route")),
        )
    }

    /**
     * Every check must pass before a RoadRoute is built; get calls throw JSONException on missing
     * or mistyped keys and require throws IllegalArgumentException.
     */
    fun parseRoadRoute(route: JSONObject): RoadRoute {
        require(route.getString("schema_version") == "routing.route.v1") {
            "Unexpected road route schema"
        }
        val provider = route.getString("provider")
        require(provider == "tmap" || provider == "osrm" || provider == "arrival") {
            "Unsupported routing provider"
        }
        val trafficModel = route.getString("traffic_model")
        require(trafficModel == "live" || trafficModel == "none") {
            "Unsupported traffic model"
        }
        val coordinates = route.getJSONArray("coordinates").routeCoordinates()
        require(coordinates.size >= 2) { "Road route requires at least two coordinates" }
        val trafficSegments = route.getJSONArray("traffic_segments").trafficSegments()
        require(trafficSegments.isNotEmpty()) { "Road route requires traffic segments" }
        val distanceMeters = route.getDouble("distance_m")
        val durationSeconds = route.getDouble("duration_s")
        require(distanceMeters.isFinite() && distanceMeters >= 0) { "Invalid route distance" }
        // The upper bound keeps ceil(durationSeconds).toLong() below in range; for example, 12.1
        // seconds becomes 13.
        require(durationSeconds.isFinite() && durationSeconds >= 0 && durationSeconds < Long.MAX_VALUE) {
            "Invalid route duration"
        }
        // Distance and duration must be zero together: 0 m with 5 s fails, and so does 10 m with 0
        // s.
        require((distanceMeters == 0.0) == (durationSeconds == 0.0)) {
            "Inconsistent zero route totals"
        }
        // A zero-length route passes only when every coordinate equals the first one.
        if (distanceMeters == 0.0) {
            require(coordinates.all { it == coordinates.first() }) {
                "Zero route must be one snapped point"
            }
        }
        return RoadRoute(
            provider = provider,
            providerLabel = route.getString("provider_label"),
            trafficModel = trafficModel,
            trafficLabel = route.getString("traffic_label"),
            origin = route.getJSONObject("origin").routeCoordinate(),
            destination = route.getJSONObject("destination").routeCoordinate(),
            distanceMeters = distanceMeters,
            durationSeconds = ceil(durationSeconds).toLong(),
            etaEpochMillis = route.positiveLong("eta_epoch_ms"),
            fetchedAtEpochMillis = route.positiveLong("fetched_at_epoch_ms"),
            expiresAtEpochMillis = route.positiveLong("expires_at_epoch_ms"),
            coordinates = coordinates,
            trafficSegments = trafficSegments,
            cacheHit = route.getBoolean("cache_hit"),
        )
    }

    /**
     * A null array gives an empty set. Entries are read with optString, blank ones are dropped,
     * and toSet collapses repeated ids.
     */
    private fun stringSet(array: JSONArray?): Set<String> {
        if (array == null) return emptySet()
        return buildList {
            for (index in 0 until array.length()) {
                val value = array.optString(index)
                if (value.isNotBlank()) add(value)
            }
        }.toSet()
    }

    /**
     * Returns null for a null object, a missing key, JSON null or blank text, so that callers can
     * chain ?: fallbacks.
     */
    private fun optNullableString(obj: JSONObject?, key: String): String? {
        if (obj == null || !obj.has(key) || obj.isNull(key)) return null
        val value = obj.optString(key)
        return value.takeIf { it.isNotBlank() }
    }

    private fun optNullableDouble(obj: JSONObject?, key: String): Double? {
        if (obj == null || !obj.has(key) || obj.isNull(key)) return null
        // A value that optDouble cannot read gives NaN, which the finite check turns into null,
        // just as it does with infinities.
        return obj.optDouble(key).takeIf { it.isFinite() }
    }

    private fun optNullableLong(obj: JSONObject?, key: String): Long? {
        if (obj == null || !obj.has(key) || obj.isNull(key)) return null
        // Unlike the double variant, optLong yields 0 for a present value that is not numeric,
        // rather than null.
        return obj.optLong(key)
    }

    /**
     * Both axes must be finite and within ±180 longitude and ±90 latitude; JSON order does not
     * matter because values are read by key.
     */
    private fun JSONObject.routeCoordinate(): RouteCoordinate {
        val longitude = getDouble("longitude")
        val latitude = getDouble("latitude")
        require(longitude.isFinite() && latitude.isFinite()) { "Route coordinate must be finite" }
        require(longitude in -180.0..180.0 && latitude in -90.0..90.0) { "Route coordinate is out of range" }
        return RouteCoordinate(
            longitude = longitude,
            latitude = latitude,
        )
    }

    private fun JSONArray.routeCoordinates(): List<RouteCoordinate> =
        buildList {
            for (index in 0 until length()) add(getJSONObject(index).routeCoordinate())
        }

    private fun JSONArray.trafficSegments(): List<TrafficRouteSegment> =
        buildList {
            for (index in 0 until length()) {
                val segment = getJSONObject(index)
                // An unlisted level string throws IllegalStateException through error, which
                // rejects the whole route.
                val level = when (segment.getString("level")) {
                    "free" -> TrafficLevel.FREE
                    "slow" -> TrafficLevel.SLOW
                    "congested" -> TrafficLevel.CONGESTED
                    "unknown" -> TrafficLevel.UNKNOWN
                    else -> error("Unsupported traffic level")
                }
                // With org.json, isNull is also true for a missing key, so an absent speed becomes
                // null; any given speed must be finite and within 0 to 300 inclusive.
                val speedKph = if (segment.isNull("speed_kph")) null else segment.getDouble("speed_kph")
                require(speedKph == null || (speedKph.isFinite() && speedKph in 0.0..300.0)) {
                    "Invalid traffic speed"
                }
                // Each segment needs at least two valid coordinates, checked the same way as the
                // route's own path.
                val coordinates = segment.getJSONArray("coordinates").routeCoordinates()
                require(coordinates.size >= 2) {
                    "Traffic segment requires at least two coordinates"
                }
                add(
                    TrafficRouteSegment(
                        level = level,
                        speedKph = speedKph,
                        coordinates = coordinates,
                    ),
                )
            }
        }

    /**
     * getLong throws when the key is missing or not numeric; zero and negative values are rejected
     * with the key named in the message.
     */
    private fun JSONObject.positiveLong(key: String): Long =
        getLong(key).also { require(it > 0) { "$key must be positive" } }
}
