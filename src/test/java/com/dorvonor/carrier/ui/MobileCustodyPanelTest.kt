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
import java.time.Duration
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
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
import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.data.TrackingPreferences
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.DeviceRole
import com.dorvonor.carrier.domain.ServerConfig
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
            onStartCustodyHandoff = {}, onStartCustodyReceive = {},
            onSaveConfiguration = { _, _, _, _ -> }, onSavePendingEnrollment = {}, onClearPendingEnrollment = {},
            onSaveDeviceCredential = { _, _ -> }, onVerifiedArrivalProof = {}, onSwitchDeviceRole = {},
            onOpenDeviceSettings = {}, installSurfaceGeneration = stub.organizationId(),
        )
    }

    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Clicks the one node with this text once it is enabled (no job of the panel running). */
    private fun click(text: String, substring: Boolean = true) {
        val node = hasText(text, substring) and isEnabled()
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
    private fun use(text: String, substring: Boolean = true) {
        val node = hasText(text, substring) and isEnabled()
        runUntil(text) {
            compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() ||
                runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring)) }.isSuccess &&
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

    /** The app's process ends (activity closed, service gone, the runtime's memory as a new process has it) and starts again. */
    private fun restart(): Activity {
        scenario?.close()
        endAppProcess(ApplicationProvider.getApplicationContext(), service)
        service = null
        scenario = ActivityScenario.launch(MainActivity::class.java)
        lateinit var main: Activity
        scenario?.onActivity { main = it }
        return main
    }

    /** Opens the shipment from the work tab of the custody panel. */
    private fun chooseShipment() {
        val tab = hasText(CustodyWorkspace.WORK.label) and isSelectable() and isEnabled()
        runUntil("the workspace tabs") { compose.onAllNodes(tab).fetchSemanticsNodes().size == CustodyWorkspace.entries.size }
        compose.onAllNodes(tab)[CustodyWorkspace.WORK.ordinal].performScrollTo().performClick()
        use("배송 선택하기")
        // The shipment's card (the journey panel names its B too).
        val card = hasText("도착 거점 B", substring = true) and hasClickAction() and isEnabled()
        runUntil("the shipment's card") { compose.onAllNodes(card).fetchSemanticsNodes().size == 1 }
        compose.onNode(card).performScrollTo().performClick()
        runUntil("the chosen shipment") { shown("이번 배송 · 도착 거점 B") }
    }

    private fun stationQr(terminal: String, place: DestinationConfig) =
        (StationApiClient().issueQr((StationApiClient().register(stub.baseUrl(), stub.issueStationEnrollmentToken(), terminal,
            null, "station-$terminal", place) as StationApiOutcome.Success).value) as StationApiOutcome.Success).value.token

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

        // The workflow card's five steps open from the chosen shipment.
        chooseShipment()
        use("누가, 언제 확인하나요?")
        runUntil("the five steps") { shown("05  앱과 관제 · 인수 기록") }
        compose.onNode(hasText("이해했어요")).performClick()
        runUntil("the closed steps") { !shown("05  앱과 관제") }

        // Without a saved journey plan the load is refused and nothing is sent; with it, it goes through.
        runUntil("the load") { shown("출고할 상자를 확인하세요") }
        scan("소형박스 라벨 촬영", qr("pack-1"), main)
        scan("소형박스 추가 촬영", qr("pack-2"), main)
        use("상자 검토")
        runUntil("the review") { shown("소형박스 2개 · 내용물 3개") }
        use("실물 확인 후 출고 확정")
        runUntil("the refused load") { shown("아래에서 편도·왕복을 선택하고 운행 방식을 저장해 주세요.") }
        assertEquals("BOUND", stub.shipmentStatus(shipmentId))
        assertEquals(0, stub.appliedCustodyCommands(shipmentId))
        // The journey panel reads the chosen shipment every 5 s; its clock runs until the panel shows.
        runUntil("the journey panel") {
            compose.mainClock.advanceTimeBy(1_000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            shown("편도 계획 저장")
        }
        use("편도", substring = false)
        use("편도 계획 저장")
        runUntil("the saved plan") { shown("편도 · A → B 인계") }
        // The hand-off asks the shipment's readiness and GPS starts afresh.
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

        // The process ends mid-run; the workspace starts the shipment's sharing again, its queued fix reconciled first.
        main = restart()
        chooseShipment()
        use("배정된 배송의 위치 공유 시작")
        runUntil("the replayed fix and GPS again") {
            stub.custodyIngestedFixes(shipmentId) == 2 && FileBackedOfflineQueue(app.filesDir).count() == 0 &&
                TrackingRuntime.state.value.activeSession?.let(::sharing) == true
        }
        fix(destination, 3)
        runUntil("a fix of the resumed GPS") { FileBackedOfflineQueue(app.filesDir).count() == 1 }

        // Another station's QR is refused under the arrival button; B's, its answer lost, is checked again without a scan.
        scan("거점 QR로 도착 인증", stationQr("c", DestinationConfig("거점 C", destination.latitude + 0.1, destination.longitude, 100.0)), main)
        runUntil("the refusal") { shown("스캔한 거점이 이 운송의 도착지가 아닙니다.") }
        stub.loseNextStationAnswer()
        scan("거점 QR로 도착 인증", stationQr("b", destination), main)
        use("이전 도착 인증 결과 확인")
        runUntil("the receive") { shown("인수할 상자를 확인하세요") }
        assertEquals(null, shadowOf(main).nextStartedActivityForResult)
        scan("소형박스 라벨 촬영", qr("pack-1"), main)
        scan("소형박스 추가 촬영", qr("pack-2"), main)
        use("상자 검토")
        use("실물 인수 확인 후 배달 완료")
        runUntil("the kept receipt") { shown("인수를 확정하고 영수증을 보관했습니다.") }
        assertEquals("RECEIVED", stub.shipmentStatus(shipmentId))
        assertEquals(listOf("LOAD", "RECEIVE"), journal().state().attempts.map { it.receipt?.phase })
        // Handed on after the receipt, the completed shipment starts nothing.
        runUntil("the completed run") { TrackingRuntime.state.value.deliveredAtEpochMillis != null }
        assertEquals(null, TrackingRuntime.state.value.activeSession)
        assertFalse(shown("배정된 배송의 위치 공유 시작"))

        // After a restart, the fix left queued is reconciled through the custody transport.
        restart()
        use("이 배송의 위치 기록 확인")
        runUntil("the replayed fix") { stub.custodyIngestedFixes(shipmentId) == 3 && FileBackedOfflineQueue(app.filesDir).count() == 0 }
        // With nothing left queued, the receipt's card folds; opened, it tells how the check ended and shows the receipt.
        use("인수 기록·전송 확인")
        runUntil("the reconciled run") { shown("완료 전에 기록한 미전송 위치까지 서버에 확인했습니다.") }
        val receipt = requireNotNull(journal().state().attempts.last().receipt)
        assertTrue(shown("인수 기록 · 소형박스 2개 / 물품 3개") && shown("인수 영수증 ${receipt.journalId}"))
        assertTrue(shown("진행 중 negotiatedId="))
    }

    @Test
    fun aConfirmationCutOffBeforeItsAnswerIsRecoveredWithoutASecondLoad() {
        val shipmentId = approvedWithShipment()
        openShipmentAndReview("pack-1", "pack-2")
        click("편도", substring = false)
        click("편도 계획 저장")
        waitFor("편도 · A → B 인계")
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
