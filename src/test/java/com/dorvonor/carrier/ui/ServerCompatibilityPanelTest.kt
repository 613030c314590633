/*
 * Drives the server compatibility panel in a Robolectric Compose test. Each check starts its own
 * TrackingStub, saves its URL and a DELIVERY role, clicks the check button and waits for a result
 * title. The content is set once, so both checks click the same composed panel, each after the
 * saved settings were rewritten.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dorvonor.carrier.stub.TrackingStub
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The information screen's server check against the tracking-server stand-in (stubs/server). */
@RunWith(RobolectricTestRunner::class)
class ServerCompatibilityPanelTest {
    @get:Rule
    val compose = createComposeRule()

    private fun checkSavedServer(options: TrackingStub.Options, expectedTitle: String) {
        // use closes the stub when the block ends, also when waitUntil throws; commit writes
        // synchronously, so the values are stored before the click.
        TrackingStub.start(options).use { stub ->
            ApplicationProvider.getApplicationContext<Context>()
                .getSharedPreferences("tracking_connection", Context.MODE_PRIVATE).edit()
                .putString("device_role", "DELIVERY")
                .putString("server_url", stub.baseUrl())
                .commit()
            compose.onNode(hasText("서버 연결 확인") and hasClickAction()).performClick()
            // Throws once 10,000 ms pass without the expected title.
            compose.waitUntil(10_000) {
                compose.onAllNodesWithText(expectedTitle).fetchSemanticsNodes().isNotEmpty()
            }
        }
    }

    @Test
    fun theSavedServerIsSupportedOnlyForThisInstallsOrganization() {
        compose.setContent { ServerCompatibilityPanel() }
        checkSavedServer(TrackingStub.Options(), "필요한 서버 기능을 확인했습니다")
        checkSavedServer(
            TrackingStub.Options().apply { organizationId = "org-other-2026" },
            "이 설치본과 다른 조직의 서버입니다",
        )
        // Matched as a substring because the detail names both the app's and the server's
        // organization ids inside longer text.
        compose.onNodeWithText(
            "앱 조직 org-custody-presentation-20260922와 서버 조직 org-other-2026가 다릅니다.",
            substring = true,
        ).assertExists()
    }
}
