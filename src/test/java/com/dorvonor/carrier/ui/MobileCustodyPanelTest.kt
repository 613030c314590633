package com.dorvonor.carrier.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvonor.carrier.MainActivity
import com.dorvonor.carrier.QrScannerActivity
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.FileBackedOfflineQueue
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.PayloadJson
import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.data.TrackingApiClient
import com.dorvonor.carrier.data.TrackingApiOutcome
import com.dorvonor.carrier.data.TrackingPreferences
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.DeviceRole
import com.dorvonor.carrier.domain.PermissionQuality
import com.dorvonor.carrier.domain.RawLocationSample
import com.dorvonor.carrier.domain.ScopedLocationPayload
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.stub.TrackingStub
import com.dorvonor.carrier.tracking.TrackingForegroundService
import com.dorvonor.carrier.tracking.TrackingRuntime
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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

/** The custody work of the delivery home against the server stand-in: access, load and receive, lost answer, refused review. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h4000dp")
class MobileCustodyPanelTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val deviceId = "phone-custody-1"
    private val handoffs = mutableListOf<TrackingRunConfig>()
    private val pauses = mutableListOf<TrackingRunConfig>()
    private lateinit var stub: TrackingStub
    private lateinit var server: ServerConfig

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        stub = TrackingStub.start()
        server = ServerConfig(stub.baseUrl(), stub.enrollDevice(deviceId))
    }

    private var service: ServiceController<TrackingForegroundService>? = null
    /** MainActivity, when a test launches it: closed after the test, so a failed one leaves no compose root behind. */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After
    fun stop() {
        scenario?.close()
        service?.destroy()
        TrackingRuntime.trackingStopped()
        stub.close()
    }

    private fun journal() = MobileCustodyJournal.encrypted(context)

    private fun open() = compose.setContent {
        CarrierApp(
            resumeEpoch = 0,
            initialConfiguration = SavedTrackingConfiguration(server, null, null, deviceId, DeviceRole.DELIVERY,
                null, null, null, null),
            onCreate = {}, onStartExisting = {}, onStopTracking = {}, onUploadNow = {}, onCompleteDelivery = {},
            onStartCustodyHandoff = { handoffs += it }, onStartCustodyReceive = { pauses += it },
            onSaveConfiguration = { _, _, _, _ -> }, onSavePendingEnrollment = {}, onClearPendingEnrollment = {},
            onSaveDeviceCredential = { _, _ -> }, onVerifiedArrivalProof = {}, onSwitchDeviceRole = {},
            onOpenDeviceSettings = {}, installSurfaceGeneration = stub.organizationId(),
        )
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the one node with this text once it is enabled (no job of the panel running). */
    private fun click(text: String) {
        val node = hasText(text, substring = true) and isEnabled()
        compose.waitUntil(20_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(node).performScrollTo().performClick()
    }

    private fun qr(pack: String) = "gps://organizations/${stub.organizationId()}/packs/$pack?v=1"

    /** An approved work account kept in this phone's journal (as the access job leaves it), and a shipment for it. */
    private fun approvedWithShipment(): String {
        val api = MobileCustodyApi(server, stub.organizationId(), deviceId)
        val authority = api.context()
        val identity = CustodyDraftIdentity(server.baseUrl, authority.authorityId, stub.organizationId(), deviceId)
        val account = journal().registerAccount(identity, "김운반", "request-1")
        api.actorRequest(authority, account.token, account.request())
        val principal = stub.approveActor(account.requestId)
        journal().saveProfile(account, JSONObject(api.actorRequest(authority, account.token, account.request()).raw))
        return stub.addShipment(principal, deviceId, "도착 거점 B",
            mapOf("pack-1" to listOf("item-1", "item-2"), "pack-2" to listOf("item-3")))
    }

    private fun scan(button: String, value: String, on: Activity = compose.activity) {
        use(button)
        val activity = shadowOf(on)
        val started = activity.nextStartedActivityForResult
        assertEquals(QrScannerActivity::class.java.name, started.intent.component?.className)
        activity.receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(QrScannerActivity.EXTRA_PAYLOAD, value))
        compose.waitForIdle()
    }

    private fun openShipmentAndReview(vararg packs: String) {
        open()
        click("배송 선택하기")
        click("도착 거점 B")
        waitFor("출고할 상자를 확인하세요")
        packs.forEachIndexed { index, pack -> scan(if (index == 0) "소형박스 라벨 촬영" else "소형박스 추가 촬영", qr(pack)) }
        click("상자 검토")
    }

    @Test
    fun accessIsRequestedAndItsApprovalSeen() {
        open()
        click("계정·승인 확인하기")
        waitFor("관리자가 확인할 본인 이름")
        compose.onNode(hasText("관리자가 확인할 본인 이름")).performTextInput("김운반")
        click("업무계정 승인 요청")
        waitFor("관리자 승인 대기 · 김운반")

        stub.approveActor(journal().state().accounts.single().requestId)
        click("원래 승인 요청 다시 확인")
        waitFor("승인된 업무계정 · 김운반")
    }

    @Test
    fun aShipmentIsLoadedAtItsSourceAndReceivedAtItsDestinationWithAnArrivalProof() {
        val shipmentId = approvedWithShipment()
        openShipmentAndReview("pack-1", "pack-2")
        waitFor("소형박스 2개 · 내용물 3개")
        assertEquals("BOUND", stub.shipmentStatus(shipmentId))

        click("실물 확인 후 출고 확정")
        waitFor("출고를 확정하고 영수증을 보관했습니다.")
        assertEquals("IN_CUSTODY", stub.shipmentStatus(shipmentId))
        assertEquals("LOAD", journal().state().attempts.single().receipt?.phase)
        val run = handoffs.single()
        assertEquals("session-$shipmentId", run.session.sessionId)

        // On the way (the handed-on run sends its first location), then at the destination station's QR.
        val now = System.currentTimeMillis()
        val sample = RawLocationSample(run.destination.latitude, run.destination.longitude, 5f, null, null, null, "gps",
            now, now, PermissionQuality.PRECISE, false)
        val line = PayloadJson.location(ScopedLocationPayload("event-1", run.session.organizationId, run.session.tripId,
            run.session.sessionId, 1, sample))
        assertTrue(TrackingApiClient().upload(run, listOf(line)) is TrackingApiOutcome.Success)
        TrackingRuntime.trackingStarted(run, "GPS")
        val station = (StationApiClient().register(stub.baseUrl(), stub.issueStationEnrollmentToken(), "terminal-b",
            "B 단말", "station-b", run.destination) as StationApiOutcome.Success).value
        val qr = (StationApiClient().issueQr(station) as StationApiOutcome.Success).value
        scan("거점 QR로 도착 인증", qr.token)
        waitFor("인수할 상자를 확인하세요")

        scan("소형박스 라벨 촬영", qr("pack-1"))
        scan("소형박스 추가 촬영", qr("pack-2"))
        click("상자 검토")
        click("실물 인수 확인 후 배달 완료")
        // The confirmation waits until the service has paused the run's location sharing.
        compose.waitUntil(20_000) { pauses.isNotEmpty() }
        Thread.sleep(1_000)
        assertEquals("IN_CUSTODY", stub.shipmentStatus(shipmentId))
        val service = Robolectric.buildService(TrackingForegroundService::class.java,
            TrackingForegroundService.custodyIntent(context, pauses.single(), start = true)).create().startCommand(0, 1)
        waitFor("인수를 확정하고 영수증을 보관했습니다.")
        service.destroy()
        assertEquals("RECEIVED", stub.shipmentStatus(shipmentId))
        assertEquals(listOf("LOAD", "RECEIVE"), journal().state().attempts.map { it.receipt?.phase })
        assertEquals(run.session, pauses.single().session)
    }

    /** Hands the commands MainActivity sent to the tracking service, as Android would, and lets the app run. */
    private fun runApp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val running = service
            if (running == null) {
                service = Robolectric.buildService(TrackingForegroundService::class.java, intent).create().startCommand(0, 1)
            } else {
                running.withIntent(intent).startCommand(0, 1)
            }
        }
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    private fun runUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            runApp()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) {
                "still waiting for $what: " + TrackingRuntime.state.value.statusMessage + "; on screen: " +
                    compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
                        .mapNotNull { node -> node.config.firstOrNull { it.key.name == "Text" }?.value?.toString() }
            }
            Thread.sleep(20)
        }
    }

    /** GPS of this session is on: the service has asked for fixes (it says so after preparing). */
    private fun sharing(session: TrackingSession) = TrackingRuntime.state.value.let { it.activeSession == session && !it.preparingResume }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** Clicks an enabled node of the delivery home, scrolling its list to it first. */
    private fun use(text: String) {
        val node = hasText(text, substring = true) and isEnabled()
        runUntil(text) {
            compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() ||
                runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess &&
                compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNode(node).performScrollTo().performClick()
        runApp()
    }

    /** A fix at the destination, as the phone's GPS gives it to the tracking service. */
    private fun fix(destination: DestinationConfig, n: Long) =
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = destination.latitude
            longitude = destination.longitude
            accuracy = 5f
            time = System.currentTimeMillis()
            // The service asks for a fix every 10 s; the fed ones are that far apart.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() + n * 11_000_000_000L
        })

    @Test
    fun aCustodyRunSharesItsGpsFromTheHandOffAndIsReconciledAfterARestart() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val preferences = TrackingPreferences(app)
        val phone = preferences.load().deviceId
        preferences.saveDeviceRole(DeviceRole.DELIVERY)
        preferences.markGuideSeen(DeviceRole.DELIVERY)
        preferences.saveDeviceCredential(stub.baseUrl(), stub.enrollDevice(phone))
        scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var main: Activity
        scenario?.onActivity { main = it }
        use("계정·승인 확인하기")
        runUntil("the name field") { shown("관리자가 확인할 본인 이름") }
        compose.onNode(hasText("관리자가 확인할 본인 이름")).performTextInput("김운반")
        use("업무계정 승인 요청")
        runUntil("the waiting request") { shown("관리자 승인 대기 · 김운반") }
        val principal = stub.approveActor(journal().state().accounts.single().requestId)
        use("원래 승인 요청 다시 확인")
        runUntil("the approved account") { shown("승인된 업무계정 · 김운반") }
        val shipmentId = stub.addShipment(principal, phone, "도착 거점 B",
            mapOf("pack-1" to listOf("item-1", "item-2"), "pack-2" to listOf("item-3")))

        // The load is confirmed; its hand-off asks the shipment's readiness and GPS starts afresh.
        val tab = hasText(CustodyWorkspace.WORK.label) and isSelectable() and isEnabled()
        runUntil("the workspace tabs") { compose.onAllNodes(tab).fetchSemanticsNodes().size == CustodyWorkspace.entries.size }
        compose.onAllNodes(tab)[CustodyWorkspace.WORK.ordinal].performScrollTo().performClick()
        use("배송 선택하기")
        use("도착 거점 B")
        runUntil("the load") { shown("출고할 상자를 확인하세요") }
        scan("소형박스 라벨 촬영", qr("pack-1"), main)
        scan("소형박스 추가 촬영", qr("pack-2"), main)
        use("상자 검토")
        use("실물 확인 후 출고 확정")
        runUntil("GPS of the loaded shipment") {
            TrackingRuntime.state.value.activeSession?.let { it.sessionId == "session-$shipmentId" && sharing(it) } == true
        }
        val destination = requireNotNull(TrackingRuntime.state.value.activeDestination)

        // A fed fix is sent through the custody ingest; a second one stays queued on the phone.
        fix(destination, 1)
        runUntil("the first fix") { TrackingRuntime.state.value.queuedLocationCount == 1 }
        use("동기화 다시 시도")
        runUntil("the first fix on the server") { stub.custodyIngestedFixes(shipmentId) == 1 }
        fix(destination, 2)
        runUntil("the second fix") { TrackingRuntime.state.value.queuedLocationCount == 1 && FileBackedOfflineQueue(app.filesDir).count() == 1 }

        // The destination station's QR, then the receive of both packs.
        val station = (StationApiClient().register(stub.baseUrl(), stub.issueStationEnrollmentToken(), "terminal-b",
            "B 단말", "station-b", destination) as StationApiOutcome.Success).value
        val stationQr = (StationApiClient().issueQr(station) as StationApiOutcome.Success).value
        scan("거점 QR로 도착 인증", stationQr.token, main)
        runUntil("the receive") { shown("인수할 상자를 확인하세요") }
        scan("소형박스 라벨 촬영", qr("pack-1"), main)
        scan("소형박스 추가 촬영", qr("pack-2"), main)
        use("상자 검토")
        use("실물 인수 확인 후 배달 완료")
        runUntil("the kept receipt") { shown("인수를 확정하고 영수증을 보관했습니다.") }
        assertEquals("RECEIVED", stub.shipmentStatus(shipmentId))
        // Handed on after the receipt, the completed shipment starts nothing.
        runUntil("the completed run") { TrackingRuntime.state.value.deliveredAtEpochMillis != null }
        assertEquals(null, TrackingRuntime.state.value.activeSession)

        // After a restart, the fix left queued is reconciled through the custody transport.
        scenario?.close()
        service?.destroy()
        service = null
        scenario = ActivityScenario.launch(MainActivity::class.java)
        use("이 배송의 위치 기록 확인")
        runUntil("the replayed fix") { stub.custodyIngestedFixes(shipmentId) == 2 && FileBackedOfflineQueue(app.filesDir).count() == 0 }
        // With nothing left queued, the receipt's card folds; opened, it tells how the check ended.
        use("인수 기록·전송 확인")
        runUntil("the reconciled run") { shown("완료 전에 기록한 미전송 위치까지 서버에 확인했습니다.") }
    }

    @Test
    fun aHandOffAfterARestartMidRunResumesThroughTheCoordinatorAndReplaysItsQueuedFix() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val shipmentId = approvedWithShipment()
        openShipmentAndReview("pack-1", "pack-2")
        click("실물 확인 후 출고 확정")
        waitFor("출고를 확정하고 영수증을 보관했습니다.")
        val run = handoffs.single()
        app.startService(TrackingForegroundService.custodyIntent(app, run, start = false))
        runUntil("GPS of the loaded shipment") { sharing(run.session) }
        fix(run.destination, 1)
        runUntil("the first fix") { FileBackedOfflineQueue(app.filesDir).count() == 1 }
        app.startService(TrackingForegroundService.uploadNowIntent(app))
        runUntil("the first fix on the server") { stub.custodyIngestedFixes(shipmentId) == 1 }
        fix(run.destination, 2)
        runUntil("the second fix") { FileBackedOfflineQueue(app.filesDir).count() == 1 && TrackingRuntime.state.value.queuedLocationCount == 1 }

        // The phone restarts mid-run; handed on again, the ACTIVE shipment's run is reconciled before GPS resumes.
        service?.destroy()
        service = null
        app.startService(TrackingForegroundService.custodyIntent(app, run, start = false))
        runUntil("the replayed fix") {
            stub.custodyIngestedFixes(shipmentId) == 2 && FileBackedOfflineQueue(app.filesDir).count() == 0 && sharing(run.session)
        }
        fix(run.destination, 3)
        runUntil("a fix of the resumed GPS") { FileBackedOfflineQueue(app.filesDir).count() == 1 }
    }

    @Test
    fun theWorkflowCardOpensItsFiveSteps() {
        approvedWithShipment()
        open()
        click("배송 선택하기")
        click("도착 거점 B")
        click("누가, 언제 확인하나요?")
        waitFor("05  앱과 관제 · 인수 기록")
        compose.onNode(hasText("이해했어요")).performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("05  앱과 관제", substring = true).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun aConfirmationCutOffBeforeItsAnswerIsRecoveredWithoutASecondLoad() {
        val shipmentId = approvedWithShipment()
        openShipmentAndReview("pack-1", "pack-2")
        stub.loseNextConfirmationAnswer()
        click("실물 확인 후 출고 확정")
        waitFor("응답을 받지 못했습니다.")
        assertEquals(true, journal().state().attempts.single().pending)

        click("원래 확정 결과 확인")
        waitFor("출고를 확정하고 영수증을 보관했습니다.")
        assertFalse(journal().state().attempts.single().pending)
        assertEquals(1, stub.appliedCustodyCommands(shipmentId))
    }

    @Test
    fun aRefusedReviewShowsItsMessage() {
        approvedWithShipment()
        openShipmentAndReview("pack-9")
        waitFor("이 배송에 없는 소형박스입니다: pack-9")
        assertEquals(null, journal().state().attempts.single().review)
    }
}
