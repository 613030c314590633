package com.dorvonor.carrier.pilot

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvonor.carrier.MainActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PilotActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val pilot = Intent(app, PilotActivity::class.java).putExtra("legacy_outdoor", true)

    @Test
    fun withoutTheLegacyFlagItGoesToTheDeliveryHome() {
        val controller = Robolectric.buildActivity(PilotActivity::class.java).create()
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        assertTrue(controller.get().isFinishing)
        controller.destroy()
    }

    @Test
    fun sharingTurnsOnWithAFedFixAndOffFromThePilotScreen() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ActivityScenario.launch<PilotActivity>(pilot).use {
            compose.onNodeWithText("휴대폰 연결 필요").assertExists()
            compose.onNodeWithText("GPS 공유 켜기 · 관제 연결 확인").performScrollTo().performClick()
            val share = shadowOf(app).nextStartedService
            assertEquals("SHARE", share.action)
            val service = Robolectric.buildService(PilotService::class.java, share).create().startCommand(0, 1)
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 37.5665
                longitude = 126.978
                accuracy = 8f
                time = System.currentTimeMillis()
            }
            shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
            shadowOf(Looper.getMainLooper()).idle()
            PilotStore(app).use { store ->
                assertEquals(37.5665, JSONObject(store.get("sharing_fix")!!).getDouble("latitude"), 0.0)
            }

            // The screen polls every 2 s and then offers to stop.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("위치 공유 즉시 중지").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("위치 공유 즉시 중지").performScrollTo().performClick()
            val stop = shadowOf(app).nextStartedService
            assertEquals("STOP", stop.action)
            service.withIntent(stop).startCommand(0, 2)
            assertFalse(PilotService.running)
            PilotStore(app).use { store -> assertEquals("false", store.get("sharing_enabled")) }
            service.destroy()
        }
    }

    @Test
    fun anActiveRunGuidesAlongItsPlannedRouteAndOffersTheVisitScan() {
        PilotStore(app).use { store ->
            store.beginPilotRun(System.currentTimeMillis() - 5_000)
            store.put("active_route_plan", pilotWalkingPlan().toString())
        }
        ActivityScenario.launch<PilotActivity>(pilot).use {
            compose.onNodeWithText("예정 보행 경로를 따라 이동하세요").assertExists()
            compose.onNodeWithText("남은 거리 1.1km", substring = true).assertExists()
            compose.onNodeWithText("목적지에 도착하셨나요?").performScrollTo().assertExists()
            // The service is not running, so the run's GPS waits to be resumed.
            compose.onNodeWithText("원래 운행 GPS 계속하기").performScrollTo().assertExists()
        }
    }

    @Test
    fun aRouteChosenInThePlannerPreparesTheDispatch() {
        ActivityScenario.launch<PilotActivity>(pilot).use { screen ->
            compose.onNodeWithText("출발지·도착지와 경로 선택").performScrollTo().performClick()
            lateinit var request: Intent
            screen.onActivity { request = shadowOf(it).nextStartedActivityForResult.intent }
            ActivityScenario.launchActivityForResult<PilotPlannerActivity>(request).use { planner ->
                planner.onActivity { activity ->
                    val page = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as WebView
                    assertEquals("https://route-planner.example/plan/", shadowOf(page).lastLoadedUrl)
                    // What the planner page calls: PilotBridge.choose(JSON.stringify(plan)).
                    val bridge = shadowOf(page).getJavascriptInterface("PilotBridge")
                    bridge.javaClass.getMethod("choose", String::class.java).apply { isAccessible = true }
                        .invoke(bridge, pilotRoutePlan(pilotPlace("시청", 126.9780, 37.5665)).toString())
                }
                shadowOf(Looper.getMainLooper()).idle()
                screen.onActivity { shadowOf(it).receiveResult(request, planner.result.resultCode, planner.result.resultData) }
            }
            compose.onNodeWithText("서울역 → 시청").performScrollTo().assertExists()
            PilotStore(app).use { store ->
                assertEquals(75, JSONObject(store.get("pending_route_plan")!!).getJSONObject("origin").getInt("radius_m"))
            }
        }
    }

    @Test
    fun thePracticeRunCorrectsAMistakeWithoutMovingOn() {
        ActivityScenario.launch<PilotActivity>(pilot).use {
            compose.onNodeWithText("연습 · 출고부터 빈손 복귀까지").performScrollTo().performClick()
            compose.onNodeWithText("B → A로 선택").performScrollTo().performClick()
            compose.onNodeWithText("이번에는 A에서 30개를", substring = true).assertExists()
            compose.onNodeWithText("A → B 왕복 선택").performScrollTo().performClick()
            compose.onNodeWithText("위치 공유 켜기").assertExists()
        }
    }
}
