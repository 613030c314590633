/*
 * Loads the region polygon from assets and validates a planner's route plan JSON against it.
 * validatePilotPlan checks the schema, mode, both endpoints, their separation and each route leg.
 * It sets a 75 m radius on each endpoint and returns the same, now modified, object. inPilotKorea
 * is the point-in-polygon test applied to every coordinate.
 */
@file:JvmName("PilotPlannerActivityKt")

package com.dorvonor.carrier.pilot

import android.content.Context
import android.location.Location
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the asset on each call; "ring" is read as [longitude, latitude] pairs by inPilotKorea.
 */
fun pilotRegion(context: Context): JSONArray = JSONObject(context.assets.open("south-korea-region.json")
    .bufferedReader().use { it.readText() }).getJSONArray("ring")

/**
 * Rejection is signalled only by a thrown IllegalArgumentException or JSONException.
 */
fun validatePilotPlan(raw: String, ring: JSONArray): JSONObject {
    require(raw.length <= 200_000) { "경로 데이터가 너무 큽니다." }
    val plan = JSONObject(raw)
    require(plan.getString("schema") == "pilot.route-plan.v1")
    require(plan.getString("mode") in listOf("ROUND_TRIP", "ONE_WAY"))
    for (key in listOf("origin", "destination")) {
        val point = plan.getJSONObject(key)
        require(inPilotKorea(point.getDouble("longitude"), point.getDouble("latitude"), ring)) {
            "대한민국 안에서 선택해 주세요."
        }
        require(point.getString("label").length in 1..80)
        // Overwrites any radius supplied by the page.
        point.put("radius_m", 75)
    }
    val between = FloatArray(1)
    val origin = plan.getJSONObject("origin")
    val destination = plan.getJSONObject("destination")
    Location.distanceBetween(origin.getDouble("latitude"), origin.getDouble("longitude"),
        destination.getDouble("latitude"), destination.getDouble("longitude"), between)
    // The two 75 m circles need 150 m, so at over 175 m the endpoint circles cannot overlap.
    require(between[0] > 175f) { "두 인증 지점은 175m 이상 떨어진 곳으로 선택해 주세요." }
    for (key in listOf("route", "return_route")) {
        // Absent legs are skipped here; which legs are required is checked after the loop.
        val leg = plan.optJSONObject(key) ?: continue
        require(leg.getDouble("distance_m") in 50.0..50_000.0)
        require(leg.getDouble("duration_ms") in 1.0..86_400_000.0)
        val geometry = leg.getJSONArray("geometry")
        require(geometry.length() in 2..6_000)
        repeat(geometry.length()) { index ->
            val point = geometry.getJSONArray(index)
            require(point.length() == 2 &&
                inPilotKorea(point.getDouble(0), point.getDouble(1), ring))
        }
        // A missing flag throws instead of passing.
        require(leg.getBoolean("traffic_applied") == false)
    }
    // route is required in both modes and return_route only for ROUND_TRIP; a ONE_WAY plan that
    // carries return_route still has it validated above.
    require(plan.optJSONObject("route") != null)
    if (plan.getString("mode") == "ROUND_TRIP") require(plan.optJSONObject("return_route") != null)
    return plan
}

// Ray-casting point-in-polygon test against the region ring of [longitude, latitude] pairs.
fun inPilotKorea(longitude: Double, latitude: Double, ring: JSONArray): Boolean {
    if (!longitude.isFinite() || !latitude.isFinite()) return false
    var inside = false
    // Starting at the last vertex makes the first edge close the ring.
    var previous = ring.length() - 1
    repeat(ring.length()) { index ->
        val current = ring.getJSONArray(index)
        val before = ring.getJSONArray(previous)
        // An edge counts when it straddles the latitude and its crossing lies east of the point;
        // straddling guarantees a nonzero divisor. Square (0,0),(10,0),(10,10),(0,10) with point
        // (5,5): only the x=10 edge crosses east, so inside flips once to true.
        if (current.getDouble(1) > latitude != before.getDouble(1) > latitude &&
            longitude < (before.getDouble(0) - current.getDouble(0)) *
            (latitude - current.getDouble(1)) /
            (before.getDouble(1) - current.getDouble(1)) + current.getDouble(0)) inside = !inside
        previous = index
    }
    return inside
}
