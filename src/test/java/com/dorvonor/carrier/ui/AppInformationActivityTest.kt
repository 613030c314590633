/*
 * Launches AppInformationActivity through ActivityScenario, with an empty compose rule that works
 * on the scenario's own compose content. One test saves a delivery role and server in shared
 * preferences and checks the build and server lines. It also checks that the update entry starts
 * PilotUpdateActivity. The other test puts ReturnTrackingRuntime into a run being prepared and
 * checks that opening the older outdoor records shows a refusal and starts no activity.
 */
package com.dorvonor.carrier.ui

import android.app.Application
import android.content.ComponentName
import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.MobileReturnTrackingKey
import com.dorvonor.carrier.pilot.PilotUpdateActivity
import com.dorvonor.carrier.tracking.ReturnTrackingPhase
import com.dorvonor.carrier.tracking.ReturnTrackingRuntime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app information screen, opened the way the homes open it (BuildVersionLabel). */
@RunWith(RobolectricTestRunner::class)
class AppInformationActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun saveDeliveryServer() {
        // commit writes synchronously, so the saved role and server are in place before the
        // activity reads them.
        context.getSharedPreferences("tracking_connection", Context.MODE_PRIVATE).edit()
            .putString("device_role", "DELIVERY")
            .putString("server_url", "https://carrier.example.org:8443")
            .commit()
    }

    @Test
    fun theInformationScreenShowsVersionPackageAndServer() {
        saveDeliveryServer()
        ActivityScenario.launch(AppInformationActivity::class.java).use {
            compose.onNodeWithText("0.4.2-outdoor-v19").assertIsDisplayed()
            compose.onNodeWithText("com.dorvonor.carrier.fieldpilot").assertIsDisplayed()
            // assertExists rather than assertIsDisplayed: this line only has to be in the tree,
            // not on screen.
            compose.onNodeWithText("이 설치본의 기본 서버: server.example").assertExists()
            // The saved server of the chosen role, read in the background, replaces "확인 중".
            compose.waitUntil(5_000) {
                compose.onAllNodesWithText("carrier.example.org:8443").fetchSemanticsNodes().isNotEmpty()
            }
            // The update screen opens (this build's flags name the pilot's update screen).
            compose.onNodeWithText("업데이트 관리").performScrollTo().performClick()
            // The shadow application records the started activity instead of launching it; its
            // component must be the update screen.
            assertEquals(
                ComponentName(context, PilotUpdateActivity::class.java),
                shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity.component,
            )
        }
    }

    @Test
    fun olderOutdoorRecordsAreRefusedWhileTrackingRuns() {
        // A return trip's location sharing is being prepared.
        ReturnTrackingRuntime.begin(
            "run-1",
            MobileReturnTrackingKey(
                CustodyDraftIdentity("https://carrier.example.org", "authority-1", "org-1", "device-1"),
                "journey-1",
                "session-1",
            ),
        )
        // finally returns run-1 to IDLE even when an assertion fails, because
        // ReturnTrackingRuntime's state is held outside this test.
        try {
            ActivityScenario.launch(AppInformationActivity::class.java).use { scenario ->
                compose.onNodeWithText("기존 outdoor 기록 보기").performScrollTo().performClick()
                compose.waitUntil(5_000) {
                    compose.onAllNodesWithText("진행 중인 배송과 위치 공유를 마친 뒤 이전 기록을 열어 주세요.")
                        .fetchSemanticsNodes().isNotEmpty()
                }
                // The refusal is a message only: no activity was started from the screen.
                scenario.onActivity { assertNull(shadowOf(it).nextStartedActivity) }
            }
        } finally {
            ReturnTrackingRuntime.publish("run-1") { copy(phase = ReturnTrackingPhase.IDLE) }
        }
    }
}
