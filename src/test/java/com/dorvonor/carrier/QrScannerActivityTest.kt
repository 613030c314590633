/*
 * Drives QrScannerActivity under Robolectric by pushing synthetic NV21 frames into the shadow
 * camera's preview callback, then reads the activity's result or its Compose text. Each test
 * starts with one back-facing camera and the camera permission granted, and the camera list is
 * cleared afterwards. Some tests remove the camera or the permission before launching.
 */
package com.dorvonor.carrier

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.hardware.Camera
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class QrScannerActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun backCameraAndPermission() {
        // ShadowCamera's camera list is static, so it is cleared here and again in noCamera, which
        // keeps one test's cameras out of the next.
        ShadowCamera.clearCameraInfo()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun noCamera() = ShadowCamera.clearCameraInfo()

    @Test
    fun aQrInTwoFramesGoesBackToTheCaller() {
        // Launched for a result so the returned intent can be inspected; the scan_purpose extra is
        // passed, but nothing here checks how it is used.
        val request = Intent(app, QrScannerActivity::class.java).putExtra("scan_purpose", "PILOT_VISIT")
        ActivityScenario.launchActivityForResult<QrScannerActivity>(request).use { scenario ->
            val frame = qrPreviewFrame("GPSP3.visit-7")
            scenario.onActivity { activity ->
                shadowOf(activity.camera!!).invokePreviewCallback(frame)
                // One frame is not yet a stable read.
                assertFalse(activity.isFinishing)
                // The same frame a second time makes a stable read, so the activity finishes with
                // the payload.
                shadowOf(activity.camera!!).invokePreviewCallback(frame)
                assertTrue(activity.isFinishing)
            }
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            assertEquals("GPSP3.visit-7", scenario.result.resultData.getStringExtra(QrScannerActivity.EXTRA_PAYLOAD))
        }
    }

    @Test
    fun twoCodesInViewAreNotReturnedAndAskForOne() {
        ActivityScenario.launch(QrScannerActivity::class.java).use { scenario ->
            scenario.onActivity { activity ->
                val frame = qrPreviewFrame("GPSP3.a", "GPSP3.b")
                // Two frames were enough for a single code above, yet with two codes in view the
                // activity keeps running and shows the several-codes prompt instead.
                shadowOf(activity.camera!!).invokePreviewCallback(frame)
                shadowOf(activity.camera!!).invokePreviewCallback(frame)
                assertFalse(activity.isFinishing)
            }
            compose.onNodeWithText("QR이 여러 개 보입니다", substring = true).assertExists()
        }
    }

    @Test
    fun withoutACameraTheScreenOffersToReconnect() {
        // Launches with no camera registered, so the reconnect button shows. A default CameraInfo
        // is added before the click, and the click both hides the button and opens a camera.
        ShadowCamera.clearCameraInfo()
        ActivityScenario.launch(QrScannerActivity::class.java).use { scenario ->
            compose.onNodeWithText("카메라 다시 연결").assertExists()
            ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
            compose.onNodeWithText("카메라 다시 연결").performClick()
            compose.onNodeWithText("카메라 다시 연결").assertDoesNotExist()
            scenario.onActivity { assertTrue(it.camera != null) }
        }
    }

    @Test
    fun withoutPermissionTheScreenAsksForIt() {
        // With the permission denied, the activity opens no camera and shows both the permission
        // request and the app-settings button.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launch(QrScannerActivity::class.java).use { scenario ->
            compose.onNodeWithText("카메라 권한 허용").assertExists()
            compose.onNodeWithText("앱 설정 열기").assertExists()
            scenario.onActivity { assertEquals(null, it.camera) }
        }
    }
}
