/*
 * Runs CustodyUpdateActivity under Robolectric in two tests. The first checks that the screen
 * shows its title, a version label and a notice that updating is not offered, with no check or
 * download button. The second calls CustodyInstallReceiver.onReceive directly with a successful
 * installer result for this package and checks that CustodyInstallSessions.events stays null.
 */
package com.dorvonor.carrier.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The custody update screen of this build (com.dorvonor.carrier.fieldpilot): it opens and refuses. */
@RunWith(RobolectricTestRunner::class)
class CustodyUpdateActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<CustodyUpdateActivity>()

    @Test
    fun theUpdateScreenOpensAndSaysUpdatingIsNotOffered() {
        compose.onNodeWithText("앱 업데이트").assertIsDisplayed()
        compose.onNodeWithText("0.4.2-outdoor-v19").assertIsDisplayed()
        compose.onNodeWithText("공개 업데이트 대상이 아닙니다", substring = true).assertIsDisplayed()
        // supported is false: the check is not offered, so nothing can be downloaded or installed.
        compose.onNodeWithText("업데이트 확인").assertDoesNotExist()
        compose.onNodeWithText("다운로드").assertDoesNotExist()
    }

    @Test
    fun installerResultsAreNotAcceptedOutsideThePreviewPackage() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Pins the test to this package id; if the build's id changes, the test fails here before
        // the receiver runs.
        assertEquals("com.dorvonor.carrier.fieldpilot", context.packageName)
        // The intent is built like an installer callback: a package-prefixed action, a unique data
        // URI, session id 7 and STATUS_SUCCESS. So a null event afterwards shows that the receiver
        // did not publish this result.
        CustodyInstallReceiver().onReceive(
            context,
            Intent("${context.packageName}.CUSTODY_INSTALL_RESULT")
                .setData(Uri.parse("custody-install://result/${UUID.randomUUID()}"))
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, 7)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS),
        )
        assertNull(CustodyInstallSessions.events.value)
    }
}
