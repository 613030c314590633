package com.dorvonor.carrier.ui

import android.content.ComponentName
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The homes' build line opens the information screen. */
@RunWith(RobolectricTestRunner::class)
class BuildVersionLabelTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun theBuildLineOpensAppInformation() {
        compose.setContent { BuildVersionLabel() }
        compose.onNodeWithText("앱 정보·업데이트").performClick()
        val started = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .nextStartedActivity
        assertEquals(
            ComponentName(ApplicationProvider.getApplicationContext(), AppInformationActivity::class.java),
            started.component,
        )
    }
}
