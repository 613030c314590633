package com.dorvonor.carrier.pilot

import android.Manifest
import android.app.Activity
import android.hardware.Camera
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.dorvonor.carrier.QrScannerActivity
import com.dorvonor.carrier.qrPreviewFrame
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.core.app.ActivityScenario
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

@RunWith(RobolectricTestRunner::class)
class PilotQrPanelTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @After
    fun noCamera() = ShadowCamera.clearCameraInfo()

    @Test
    fun aScannedCodeThatIsNoPilotQrIsRefusedWithItsMessage() {
        val store = PilotStore(compose.activity)
        compose.setContent { PilotWorkspaceTheme { PilotQrPanel(store, run = null, disabled = false, onChanged = {}) } }
        compose.onNodeWithText("목적지 QR 스캔").performClick()
        val request = shadowOf(compose.activity).nextStartedActivityForResult.intent
        assertEquals(QrScannerActivity::class.java.name, request.component?.className)
        assertEquals("PILOT_DEMO", request.getStringExtra("scan_purpose"))

        // The scanner reads a parcel label's QR and hands it back.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.CAMERA)
        ActivityScenario.launchActivityForResult<QrScannerActivity>(request).use { scanner ->
            val frame = qrPreviewFrame("https://parcel.example/label/4411")
            scanner.onActivity { repeat(2) { _ -> shadowOf(it.camera!!).invokePreviewCallback(frame) } }
            shadowOf(compose.activity).receiveResult(request, scanner.result.resultCode, scanner.result.resultData)
        }

        compose.onNodeWithText("이 앱의 목적지 QR 또는 인식 시험 QR을 찍어 주세요", substring = true).assertExists()
        store.close()
    }
}
