/*
 * Runs a camera scan screen that opens the back camera (or else the first one), shows its preview
 * on a SurfaceView inside Compose, and decodes each preview frame with ZXing until a value is
 * delivered. The camera is opened in onResume or when the permission is granted, and released in
 * onPause. The preview starts from whichever of openCamera and surfaceCreated runs second, since
 * each checks for the other's object. Frames go from onFrame to QrScanGuidance for the on-screen
 * hint and to QrScanStability for the result; deliver then releases the camera and finishes. The
 * screen reads the state and hint holders, so each change redraws it.
 */
package com.dorvonor.carrier

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.SurfaceHolder
import android.view.SurfaceView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.dorvonor.carrier.domain.QrScanGuidance
import com.dorvonor.carrier.domain.QrScanHint
import com.dorvonor.carrier.domain.QrScanStability
import com.dorvonor.carrier.ui.CarrierTheme
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader

/**
 * Reads one QR code with the platform camera and hands its text back to the caller as "qr_value"
 * (EXTRA_PAYLOAD). The request extra scan_purpose (STATION, PILOT_DISPATCH, PILOT_DEMO,
 * PILOT_VISIT or none) only chooses the instruction shown; the caller checks the value itself.
 * Every preview frame is decoded for all the QR codes in it; a value is returned only once
 * QrScanStability has seen the same single code in two frames in a row.
 */
class QrScannerActivity : ComponentActivity() {
    /**
     * Intent extra keys; the caller's purpose is copied into the result beside the payload.
     */
    companion object {
        const val EXTRA_PAYLOAD = "qr_value"
        const val EXTRA_PURPOSE = "scan_purpose"
    }

    /**
     * STARTING and SCANNING both show the preview; the other two states replace it with a message
     * and buttons, which removes the SurfaceView and so destroys its surface.
     */
    private enum class ScannerState { STARTING, SCANNING, PERMISSION_REQUIRED, CAMERA_UNAVAILABLE }

    private val guidance = QrScanGuidance()
    private val stability = QrScanStability()
    /**
     * One reader is reused for every frame and reset after each decode.
     */
    private val reader = QRCodeMultiReader()
    /**
     * Limits decoding to QR codes and asks ZXing to spend more effort per frame, trading speed for
     * fewer misses.
     */
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )
    /**
     * Compose state: ScannerScreen reads these, so setting them from lifecycle or frame callbacks
     * recomposes the screen.
     */
    private val state = mutableStateOf(ScannerState.STARTING)
    private val hint = mutableStateOf(QrScanHint.SEARCHING)

    /** The open camera, null while paused or when none could be opened. */
    internal var camera: Camera? = null
        private set
    /**
     * Filled from the open camera's preview size; onFrame skips frames while the width is still 0
     * and uses both values to wrap the frame's luminance bytes.
     */
    private var previewWidth = 0
    private var previewHeight = 0
    /**
     * Set while the SurfaceView's surface exists, so openCamera can start the preview at once if
     * the surface came first.
     */
    private var surface: SurfaceHolder? = null
    /**
     * Set once by deliver and never cleared, so a later onResume cannot reopen the camera and late
     * frames are dropped.
     */
    private var delivered = false

    /**
     * A grant opens the camera directly; a refusal shows the permission screen, whose button can
     * launch the request again.
     */
    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera() else state.value = ScannerState.PERMISSION_REQUIRED
    }

    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            surface = holder
            camera?.let { startPreview(it, holder) }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // The preview is stopped but the camera stays open; the next surfaceCreated restarts
            // it on the new holder.
            surface = null
            runCatching { camera?.stopPreview() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val purpose = intent.getStringExtra(EXTRA_PURPOSE)
        setContent { CarrierTheme { ScannerScreen(purpose) } }
        // Asked once on entry; after a refusal the screen offers the request and app settings.
        if (savedInstanceState == null && !cameraGranted()) permission.launch(Manifest.permission.CAMERA)
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and again on return from the permission dialog or app settings, so a
        // permission granted in settings is picked up here. openCamera's early return keeps this
        // from opening a second camera after the grant callback already opened one.
        if (cameraGranted()) openCamera() else state.value = ScannerState.PERMISSION_REQUIRED
    }

    override fun onPause() {
        // Releasing before super.onPause frees the camera while the activity is not in front.
        releaseCamera()
        super.onPause()
    }

    private fun cameraGranted() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    private fun openCamera() {
        // Guards against a second open, and against reopening once a value was delivered.
        if (camera != null || delivered) return
        try {
            val count = Camera.getNumberOfCameras()
            require(count > 0) { "no camera" }
            val info = Camera.CameraInfo()
            // The back camera when there is one, otherwise the first camera.
            val id = (0 until count).firstOrNull {
                Camera.getCameraInfo(it, info)
                info.facing == Camera.CameraInfo.CAMERA_FACING_BACK
            } ?: 0
            // requireNotNull turns a null camera into an IllegalArgumentException, which the outer
            // catch handles like the other RuntimeExceptions.
            val opened = requireNotNull(Camera.open(id))
            // The camera is not yet in the camera field, so releaseCamera would not free it; this
            // inner catch releases it before rethrowing to the outer handler.
            try {
                val size = opened.parameters.previewSize
                previewWidth = size.width
                previewHeight = size.height
                // Rotates only the on-screen preview for portrait; the bytes given to the preview
                // callback keep the sensor's orientation.
                opened.setDisplayOrientation(90)
                opened.setPreviewCallback { data, _ -> onFrame(data) }
            } catch (error: RuntimeException) {
                opened.release()
                throw error
            }
            camera = opened
            // Stability is resumed and guidance reset each time a camera is opened, pairing with
            // the pause in releaseCamera.
            stability.resume()
            guidance.reset()
            hint.value = QrScanHint.SEARCHING
            // If the surface is not ready yet, surfaceCreated starts the preview later.
            surface?.let { startPreview(opened, it) }
            state.value = ScannerState.SCANNING
        } catch (error: RuntimeException) {
            // Camera.open throws when another app holds the camera or the device has none.
            releaseCamera()
            state.value = ScannerState.CAMERA_UNAVAILABLE
        }
    }

    private fun startPreview(opened: Camera, holder: SurfaceHolder) {
        try {
            // setPreviewDisplay can throw IOException, hence the catch of Exception rather than
            // only RuntimeException.
            opened.setPreviewDisplay(holder)
            opened.startPreview()
        } catch (error: Exception) {
            releaseCamera()
            state.value = ScannerState.CAMERA_UNAVAILABLE
        }
    }

    private fun releaseCamera() {
        // With no camera open, this only pauses stability and leaves the field null.
        stability.pause()
        camera?.let { opened ->
            runCatching {
                // The callback is removed before stopping so no frame reaches onFrame after
                // release; failures here are ignored so that release still runs.
                opened.setPreviewCallback(null)
                opened.stopPreview()
            }
            opened.release()
        }
        camera = null
    }

    /** One NV21 preview frame: its first width × height bytes are the luminance plane. */
    private fun onFrame(data: ByteArray?) {
        // Skips null buffers, frames after delivery, frames before the preview size is known, and
        // buffers shorter than one luminance plane. For a 640 × 480 preview that plane is 307,200
        // bytes of the 460,800-byte NV21 frame.
        if (data == null || delivered || previewWidth <= 0 || data.size < previewWidth * previewHeight) return
        // Read before decoding and passed back with the outcome, so stability receives the
        // generation that was current when this frame arrived.
        val generation = stability.generation()
        val values = try {
            // Wraps the whole luminance plane, unrotated and uncropped; the chroma bytes after it
            // are ignored.
            val source = PlanarYUVLuminanceSource(data, previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false)
            reader.decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints).map { it.text }
        } catch (error: NotFoundException) {
            emptyList()
        } catch (error: ReaderException) {
            stability.fail(generation)
            return
        } finally {
            // Clears reader state between frames, on success or failure.
            reader.reset()
        }
        // Guidance sees only how many codes were found and a monotonic timestamp.
        hint.value = guidance.observe(values.size, SystemClock.elapsedRealtime())
        // A non-null result from stability ends the scan.
        stability.accept(values, generation)?.let(::deliver)
    }

    private fun deliver(value: String) {
        // Set first so that frames still queued, and any later onResume, do nothing further.
        delivered = true
        releaseCamera()
        // The caller's purpose extra is echoed back, or null if it gave none.
        setResult(RESULT_OK, Intent().putExtra(EXTRA_PAYLOAD, value).putExtra(EXTRA_PURPOSE, intent.getStringExtra(EXTRA_PURPOSE)))
        finish()
    }

    private fun close() {
        setResult(RESULT_CANCELED)
        finish()
    }

    /**
     * Unknown or missing purposes fall back to the general instruction.
     */
    private fun instruction(purpose: String?) = when (purpose) {
        "STATION" -> "단말기 화면의 QR을 비춰 주세요."
        "PILOT_DISPATCH" -> "출발지 단말기의 출고 QR을 비춰 주세요."
        "PILOT_DEMO" -> "PC의 QR 시험 화면을 비춰 주세요."
        "PILOT_VISIT" -> "목적지 단말기의 QR을 비춰 주세요."
        else -> "확인할 QR 하나를 화면 가운데에 비춰 주세요."
    }

    @Composable
    private fun ScannerScreen(purpose: String?) {
        Surface(Modifier.fillMaxSize(), color = Color.Black) {
            Box(Modifier.fillMaxSize()) {
                when (state.value) {
                    ScannerState.STARTING, ScannerState.SCANNING -> {
                        // A new SurfaceView is made each time the state returns to STARTING or
                        // SCANNING; its callback starts the preview when its surface appears.
                        AndroidView(
                            factory = { context -> SurfaceView(context).apply { holder.addCallback(surfaceCallback) } },
                            modifier = Modifier.fillMaxSize(),
                        )
                        Column(
                            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                                .background(Color.Black.copy(alpha = 0.6f)).padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(instruction(purpose), color = Color.White, style = MaterialTheme.typography.titleMedium)
                            Text(hint.value.message, color = Color.White, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                    ScannerState.PERMISSION_REQUIRED -> Column(
                        Modifier.align(Alignment.Center).padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("QR을 읽으려면 카메라 권한이 필요합니다.", color = Color.White, style = MaterialTheme.typography.titleMedium)
                        Text("권한을 거절했다면 앱 설정의 권한 메뉴에서 카메라를 허용해 주세요.", color = Color.White)
                        // On Android, launching the request again after a permanent refusal can
                        // return at once without a dialog, which is why the settings button is
                        // offered as well.
                        Button(
                            onClick = { permission.launch(Manifest.permission.CAMERA) },
                            modifier = Modifier.fillMaxWidth(),
                            content = QrScannerActivitySingletons.grantCameraPermissionLabel,
                        )
                        OutlinedButton(
                            onClick = {
                                runCatching {
                                    // Opens this app's details page in system settings;
                                    // runCatching drops a failure to start it and leaves the
                                    // screen unchanged.
                                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            content = QrScannerActivitySingletons.openAppSettingsLabel,
                        )
                    }
                    ScannerState.CAMERA_UNAVAILABLE -> Column(
                        Modifier.align(Alignment.Center).padding(24.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text("카메라를 열지 못했습니다.", color = Color.White, style = MaterialTheme.typography.titleMedium)
                        Text("다른 앱이 카메라를 쓰고 있다면 닫은 뒤 다시 연결해 주세요.", color = Color.White)
                        Button(
                            onClick = { openCamera() },
                            modifier = Modifier.fillMaxWidth(),
                            content = QrScannerActivitySingletons.reconnectCameraLabel,
                        )
                    }
                }
                // Drawn after the state content in the Box, so it stays on top in every state.
                TextButton(
                    onClick = { close() },
                    modifier = Modifier.align(Alignment.TopEnd).padding(8.dp),
                    content = QrScannerActivitySingletons.closeButtonLabel,
                )
            }
        }
    }
}
