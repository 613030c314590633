package com.dorvonor.carrier.pilot

import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PilotPlanTest {
    private val ring = pilotRegion(ApplicationProvider.getApplicationContext())

    private fun point(label: String, longitude: Double, latitude: Double) =
        JSONObject().put("label", label).put("longitude", longitude).put("latitude", latitude)

    private fun plan(destination: JSONObject) = JSONObject()
        .put("schema", "pilot.route-plan.v1").put("mode", "ONE_WAY")
        .put("origin", point("서울역", 126.9707, 37.5547)).put("destination", destination)
        .put(
            "route",
            JSONObject().put("distance_m", 1_500.0).put("duration_ms", 1_200_000.0).put("traffic_applied", false)
                .put("geometry", JSONArray().put(JSONArray().put(126.9707).put(37.5547)).put(JSONArray().put(126.9780).put(37.5665))),
        )

    @Test
    fun aPlannedRouteMustStayInSouthKorea() {
        val accepted = validatePilotPlan(plan(point("시청", 126.9780, 37.5665)).toString(), ring)
        assertEquals(75, accepted.getJSONObject("destination").getInt("radius_m"))
        val refused = assertThrows(IllegalArgumentException::class.java) {
            validatePilotPlan(plan(point("평양", 125.7625, 39.0392)).toString(), ring)
        }
        assertEquals("대한민국 안에서 선택해 주세요.", refused.message)
    }
}
