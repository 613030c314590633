package com.dorvonor.carrier.pilot

import org.json.JSONArray
import org.json.JSONObject

/** The server's snapshot of run-1 (A → B and back), as start, verify and finish return it. */
fun pilotSnapshot(status: String, nextVisit: Int = 0): JSONObject = JSONObject()
    .put("schema_version", "outdoor.pilot.v1")
    .put("test_inventory", true)
    .put(
        "run",
        JSONObject().put("id", "run-1").put("status", status).put("next_visit", nextVisit)
            .put("started_at", 1_700_000_000_000L)
            .put("origin", JSONObject().put("label", "A 출발지"))
            .put(
                "visits",
                JSONArray()
                    .put(JSONObject().put("id", "v1").put("kind", "HANDOFF").put("point", JSONObject().put("label", "B 인계지").put("latitude", 37.57).put("longitude", 126.99)))
                    .put(JSONObject().put("id", "v2").put("kind", "RETURN").put("point", JSONObject().put("label", "A 출발지").put("latitude", 37.56).put("longitude", 126.97))),
            )
            .put("receipts", JSONArray()),
    )

/** A phone fix as PilotStore records it. */
fun pilotFix(capturedAt: Long, sequence: Long = 1): JSONObject = JSONObject()
    .put("sequence", sequence).put("captured_at", capturedAt)
    .put("latitude", 37.5665).put("longitude", 126.978).put("accuracy_m", 8.0).put("is_mock", false)

/** Starts run-1 in the store as a confirmed dispatch does (PilotStore.begin). */
fun PilotStore.beginPilotRun(startedAt: Long) =
    begin(pilotSnapshot("ACTIVE"), JSONObject().put("run_id", "run-1").put("start_fix", pilotFix(startedAt)))

/** A walking plan from the recorded fix (pilotFix) to run-1's first visit, B. */
fun pilotWalkingPlan(): JSONObject = JSONObject().put(
    "route",
    JSONObject().put("distance_m", 1_130.0).put("duration_ms", 900_000.0).put("traffic_applied", false)
        .put("geometry", JSONArray().put(JSONArray().put(126.978).put(37.5665)).put(JSONArray().put(126.99).put(37.57))),
)

fun pilotPlace(label: String, longitude: Double, latitude: Double): JSONObject =
    JSONObject().put("label", label).put("longitude", longitude).put("latitude", latitude)

/** A one-way plan from 서울역 to the destination, as the route planner's page hands it to PilotBridge. */
fun pilotRoutePlan(destination: JSONObject): JSONObject = JSONObject()
    .put("schema", "pilot.route-plan.v1").put("mode", "ONE_WAY")
    .put("origin", pilotPlace("서울역", 126.9707, 37.5547)).put("destination", destination)
    .put(
        "route",
        JSONObject().put("distance_m", 1_500.0).put("duration_ms", 1_200_000.0).put("traffic_applied", false)
            .put("geometry", JSONArray().put(JSONArray().put(126.9707).put(37.5547)).put(JSONArray().put(126.9780).put(37.5665))),
    )
