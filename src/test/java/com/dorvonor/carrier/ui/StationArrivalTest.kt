package com.dorvonor.carrier.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvonor.carrier.MainActivity
import com.dorvonor.carrier.QrScannerActivity
import com.dorvonor.carrier.data.FileBackedOfflineQueue
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.data.TrackingPreferences
import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.DeviceRole
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.stub.TrackingStub
import com.dorvonor.carrier.tracking.TrackingForegroundService
import com.dorvonor.carrier.tracking.TrackingRuntime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreStandIn

/** The station arrival of a running delivery, from the delivery home, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class StationArrivalTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val destination = DestinationConfig("제1 거점", 37.5665, 126.978, 150.0)
    private lateinit var stub: TrackingStub
    private var service: ServiceController<TrackingForegroundService>? = null

    @Before
    fun deliveryPhone() {
        // The stand-in server first: its TLS set-up expects Robolectric's providers in their own order.
        stub = TrackingStub.start()
        AndroidKeyStoreStandIn.install()
        TrackingRuntime.trackingStopped()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val preferences = TrackingPreferences(app)
        val credential = stub.enrollDevice(preferences.load().deviceId)
        preferences.saveDeviceRole(DeviceRole.DELIVERY)
        preferences.markGuideSeen(DeviceRole.DELIVERY)
        preferences.save(ServerConfig(stub.baseUrl(), credential), destination, CargoConfig("상자", 3.0, "EA"), null)
    }

    @After
    fun stop() {
        service?.destroy()
        TrackingRuntime.trackingStopped()
        stub.close()
    }

    /** The station terminal's QR, issued the way the station app asks for it. */
    private fun stationQr(): String {
        val stations = StationApiClient()
        val enrollment = (stations.register(stub.baseUrl(), stub.issueStationEnrollmentToken(), "terminal-1", null, "station-1", destination)
            as StationApiOutcome.Success).value
        return (stations.issueQr(enrollment) as StationApiOutcome.Success).value.token
    }

    /** Hands the command MainActivity sent to the tracking service, the way the system would. */
    private fun deliverServiceCommand() {
        val intent = requireNotNull(shadowOf(app).nextStartedService)
        val running = service
        if (running == null) {
            service = Robolectric.buildService(TrackingForegroundService::class.java, intent).create().startCommand(0, 1)
        } else {
            running.withIntent(intent).startCommand(0, 2)
        }
    }

    /** Lets the service's worker, the app's coroutines and the main looper run until the condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) {
                "still waiting: " + TrackingRuntime.state.value.statusMessage + "; on screen: " +
                    compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
                        .mapNotNull { node -> node.config.firstOrNull { it.key.name == "Text" }?.value?.toString() }
            }
            Thread.sleep(20)
        }
    }

    private fun click(text: String) {
        // A row further down the home's list is composed only once the list scrolls to it.
        waitFor {
            compose.onAllNodesWithTextCount(text) > 0 ||
                runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text)) }.isSuccess
        }
        // A dialog's buttons are outside the home's list.
        runCatching { compose.onNodeWithText(text).performScrollTo() }
        compose.onNodeWithText(text).performClick()
        compose.waitForIdle()
    }

    private fun listScrollOffset() =
        compose.onNode(hasScrollAction()).fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value()

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size

    /** Starts the delivery, records a fix at the destination and sends it, so the server knows the trip. */
    private fun startDeliveryAtTheStation(scenario: ActivityScenario<MainActivity>) {
        startDelivery()
        recordFix(scenario, 0.0)
        waitFor { TrackingRuntime.state.value.queuedLocationCount == 1 }
        click("동기화 다시 시도")
        deliverServiceCommand()
        waitFor { TrackingRuntime.state.value.lastUploadResult?.acceptedByServer == 1 }
    }

    private fun startDelivery() {
        // The home's list settles once the station destinations are loaded (after a 600 ms pause).
        waitFor {
            compose.mainClock.advanceTimeBy(700)
            compose.onAllNodesWithTextCount("등록 배송지 1곳") > 0
        }
        click("배송 시작 · 위치 공유")
        deliverServiceCommand()
        waitFor { TrackingRuntime.state.value.tripStatus == "in_transit" }
    }

    private fun recordFix(scenario: ActivityScenario<MainActivity>, northMeters: Double) {
        scenario.onActivity {
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = destination.latitude + northMeters / 111_000.0
                longitude = destination.longitude
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            shadowOf(it.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        }
    }

    private fun scan(scenario: ActivityScenario<MainActivity>, qr: String, button: String = "도착 거점 QR 스캔") {
        click(button)
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            assertEquals(QrScannerActivity::class.java.name, request.intent.component?.className)
            assertEquals("STATION", request.intent.getStringExtra(QrScannerActivity.EXTRA_PURPOSE))
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(QrScannerActivity.EXTRA_PAYLOAD, qr))
        }
    }

    /** Scrolls the home's list to its top, where the arrival row is no longer composed, and back to that row. */
    private fun scrollOffAndBack() {
        compose.onNode(hasScrollAction()).performScrollToIndex(0)
        waitFor { compose.onAllNodesWithTextCount("도착 거점 QR 스캔") == 0 }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("도착 거점 QR 스캔"))
    }

    @Test
    @Config(qualifiers = "w411dp-h800dp")
    fun aDeliveryScansItsStationAndCompletes() {
        val qr = stationQr()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            startDeliveryAtTheStation(scenario)
            scan(scenario, qr)
            waitFor { compose.onAllNodesWithTextCount("도착 인증 완료") > 0 }
            val session = requireNotNull(TrackingRuntime.state.value.activeSession)
            assertEquals(session.sessionId, TrackingPreferences(app).readVerifiedStationProof()?.sessionId)
            scrollOffAndBack()
            waitFor { compose.onAllNodesWithTextCount("도착 인증 완료") > 0 }

            // A new screen (the phone turned) reads the stored proof of this delivery.
            scenario.recreate()
            repeat(40) { // the saved settings load off the main thread; the loading spinner never idles
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
                Thread.sleep(25)
            }
            waitFor {
                runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText("물품 전달 완료")) }
                runCatching { compose.onNodeWithText("물품 전달 완료").assertIsEnabled() }.isSuccess
            }
            click("물품 전달 완료")
            deliverServiceCommand()
            waitFor { TrackingRuntime.state.value.deliveredAtEpochMillis != null }
            assertEquals("DELIVERED", TrackingRuntime.state.value.tripStatus)
        }
    }

    @Test
    fun anExpiredQrAsksForANewOne() {
        stub.setQrLifetime(60_000, 30_000)
        val qr = stationQr()
        stub.advanceClock(61_000)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            startDeliveryAtTheStation(scenario)
            scan(scenario, qr)
            waitFor { compose.onAllNodesWithTextCount("새 QR을 스캔해 주세요") > 0 }
            assertNull(TrackingPreferences(app).readVerifiedStationProof())
            // The scan can be repeated with the station's next QR.
            compose.onNodeWithText("도착 거점 QR 스캔").assertExists()
        }
    }

    @Test
    fun anExpiredProofAsksForANewScanAtCompletion() {
        val qr = stationQr()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            startDeliveryAtTheStation(scenario)
            scan(scenario, qr)
            waitFor { compose.onAllNodesWithTextCount("도착 인증 완료") > 0 }
            stub.advanceClock(31 * 60_000L) // the stand-in keeps a proof for 30 minutes
            click("물품 전달 완료")
            deliverServiceCommand()
            waitFor { TrackingRuntime.state.value.stationProofRefreshRequired }
            assertNull(TrackingPreferences(app).readVerifiedStationProof())
            assertNull(TrackingRuntime.state.value.deliveredAtEpochMillis)
            // Completion waits for the new scan.
            waitFor { compose.onAllNodesWithTextCount("도착 인증이 만료되었습니다") > 0 }
            compose.onNodeWithText("물품 전달 완료").assertIsNotEnabled()
        }
    }

    @Test
    @Config(qualifiers = "w411dp-h800dp")
    fun aScanBeforeTheTripIsKnownIsKeptAndCheckedAgain() {
        val qr = stationQr()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            startDelivery()
            scan(scenario, qr) // no fix has reached the server yet, so it knows no trip
            waitFor { compose.onAllNodesWithTextCount("요청은 보존했습니다") > 0 }
            scrollOffAndBack() // the arrival row is composed again and finds the kept request
            recordFix(scenario, 0.0)
            waitFor { TrackingRuntime.state.value.queuedLocationCount == 1 }
            click("동기화 다시 시도")
            deliverServiceCommand()
            waitFor { TrackingRuntime.state.value.lastUploadResult?.acceptedByServer == 1 }
            click("이전 QR 인증 다시 확인")
            waitFor { compose.onAllNodesWithTextCount("도착 인증 완료") > 0 }
        }
    }

    @Test
    fun afterARestartTheRecoveredCompletionOfAStaleProofAsksForANewScan() {
        val qr = stationQr()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            startDeliveryAtTheStation(scenario)
            scan(scenario, qr)
            waitFor { compose.onAllNodesWithTextCount("도착 인증 완료") > 0 }
        }
        restart()
        stub.advanceClock(31 * 60_000L) // the stand-in keeps a proof for 30 minutes
        ActivityScenario.launch(MainActivity::class.java).use {
            click("물품 전달 완료 확인")
            // The completion dialog names the delivery by its negotiated id; it starts no GPS, so it says nothing of resuming.
            val inDialog = { text: String -> compose.onAllNodes(hasAnyAncestor(isDialog()) and hasText(text, substring = true)).fetchSemanticsNodes().size }
            waitFor { inDialog("negotiatedId=") == 1 }
            assertEquals(0, inDialog("재개 가능한 배송에 한해"))
            click("전달 완료 · 서버에 확인")
            waitFor { compose.onAllNodesWithTextCount("도착 확인 후 30분이 지났습니다. 현재 거점 QR을 다시 촬영해 주세요.") > 0 }
            assertNull(TrackingRuntime.state.value.deliveredAtEpochMillis)
        }
    }

    /** The phone restarts; the delivery is still running on the stand-in and the app has none. */
    private fun restart() {
        endAppProcess(app, service)
        service = null
    }

    @Test
    @Config(qualifiers = "w411dp-h1000dp") // a home longer than the screen, so a resume has somewhere to scroll
    fun afterARestartWithQueuedFixesThePanelReconcilesAndResumes() {
        stationQr() // the destination is a registered station
        val session = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            startDelivery()
            recordFix(scenario, 20.0)
            waitFor { TrackingRuntime.state.value.queuedLocationCount == 1 }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10)) // a fix every 10 s; the first send is due at 15 s
            recordFix(scenario, 10.0)
            waitFor { TrackingRuntime.state.value.queuedLocationCount == 2 }
            requireNotNull(TrackingRuntime.state.value.activeSession)
        }
        restart()

        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // The resume dialog asks about this delivery; refused precise location, it says what is missing.
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            click("원래 배송 계속하기")
            waitFor { compose.onAllNodesWithTextCount("이 배송의 위치 공유를 재개할까요?") > 0 }
            click("기록 확인 후 위치 공유 재개")
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(2) { -1 })
            }
            waitFor { compose.onAllNodesWithTextCount("도착 인증에 필요한 정확한 위치 권한") > 0 }
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            click("원래 배송 계속하기")
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("위치: ", substring = true))
            assertTrue(listScrollOffset() > 0f)
            click("기록 확인 후 위치 공유 재개")
            deliverServiceCommand()
            waitFor { TrackingRuntime.state.value.tripStatus == "in_transit" }
            assertEquals(0f, listScrollOffset()) // the home went up to the resuming delivery's status
            assertEquals(session, TrackingRuntime.state.value.activeSession)
            // The two queued fixes were replayed to the server before GPS resumed.
            assertEquals(0, FileBackedOfflineQueue(app.filesDir).count())
            assertEquals(0, TrackingRuntime.state.value.queuedLocationCount)
        }
    }
}

/** The app's process ends: its tracking service is gone and the runtime's memory is as a new process has it. */
internal fun endAppProcess(app: Application, service: ServiceController<TrackingForegroundService>?) {
    service?.destroy()
    // The old service's worker finishes what it had queued before the app starts again.
    repeat(10) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }
    TrackingRuntime.trackingStopped()
    while (shadowOf(app).nextStartedService != null) Unit
}
