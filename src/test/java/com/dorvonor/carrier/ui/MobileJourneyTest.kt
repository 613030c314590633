package com.dorvonor.carrier.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvonor.carrier.MainActivity
import com.dorvonor.carrier.QrScannerActivity
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.data.TrackingPreferences
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.stub.TrackingStub
import com.dorvonor.carrier.stub.maplibre.ShadowMapView
import com.dorvonor.carrier.tracking.ReturnTrackingForegroundService
import com.dorvonor.carrier.tracking.TrackingForegroundService
import com.dorvonor.carrier.tracking.TrackingRuntime
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The journey of a custody shipment from MainActivity, by use, against the server stand-in: the phone
 * approved, a work account approved, the operator's shipment planned, loaded at A and received at B, then
 * its round trip's empty return to A (ReturnTrackingForegroundService, fed fixes, A's station QR) or its
 * one-way completion; the road plan that control saved is shown with its distance and duration.
 */
@RunWith(RobolectricTestRunner::class)
// A tall screen holds the whole home: the hand-off's readiness check scrolls the list to its top.
@Config(qualifiers = "w411dp-h4000dp")
class MobileJourneyTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val originA = DestinationConfig("출발지 A 창고", 37.4979, 127.0276, 100.0)
    private val destinationB = DestinationConfig("인계지 B 거점", 37.5665, 126.9780, 100.0)
    private lateinit var stub: TrackingStub
    private var scenario: ActivityScenario<MainActivity>? = null
    private var tracking: ServiceController<TrackingForegroundService>? = null
    private var returning: ServiceController<ReturnTrackingForegroundService>? = null
    private var serviceStarts = 0

    @Before
    fun start() {
        stub = TrackingStub.start()
        AndroidKeyStoreStandIn.install()
        TrackingRuntime.trackingStopped()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun stop() {
        returning?.destroy()
        tracking?.destroy()
        scenario?.close()
        TrackingRuntime.trackingStopped()
        stub.close()
    }

    /** Hands the services the app started to the tracking and return services, as Android would. */
    private fun forwardServices() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: return
            when (intent.component?.className) {
                TrackingForegroundService::class.java.name -> tracking = (tracking?.withIntent(intent)
                    ?: Robolectric.buildService(TrackingForegroundService::class.java, intent).create())
                    .startCommand(0, ++serviceStarts)
                ReturnTrackingForegroundService::class.java.name -> returning = (returning?.withIntent(intent)
                    ?: Robolectric.buildService(ReturnTrackingForegroundService::class.java, intent).create())
                    .startCommand(0, ++serviceStarts)
            }
        }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (true) {
            forwardServices()
            // The app's timers (the main looper's and Compose's) run as the wait goes on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) {
                "timed out waiting for $what (${TrackingRuntime.state.value.statusMessage}); on screen: " +
                    compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
                        .mapNotNull { node -> node.config.firstOrNull { it.key.name == "Text" }?.value }
            }
            Thread.sleep(20)
        }
    }

    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    /** True once the home's list, scrolled to it, shows this text. */
    private fun scrolledTo(text: String) =
        runCatching { compose.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true)) }.isSuccess

    /**
     * Clicks the enabled node with this text: where the home's list stands, or else after scrolling the list to
     * it. The list is searched only after a while, as the rows it passes leave composition and forget their state.
     */
    private fun click(text: String, substring: Boolean = false) {
        val node = hasText(text, substring = substring) and isEnabled()
        val searchFrom = System.currentTimeMillis() + 3_000
        waitFor(text) {
            compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() || System.currentTimeMillis() > searchFrom &&
                runCatching { compose.onNode(hasScrollAction()).performScrollToNode(node) }.isSuccess
        }
        runCatching { compose.onNode(node).performScrollTo() }
        compose.onNode(node).performClick()
        compose.waitForIdle()
    }

    private fun type(label: String, value: String) {
        val field = hasSetTextAction() and hasText(label)
        waitFor(label) { runCatching { compose.onNode(hasScrollAction()).performScrollToNode(field) }.isSuccess }
        compose.onNode(field).performTextReplacement(value)
    }

    private fun scan(button: String, value: String) {
        click(button, substring = true)
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult
            check(request.intent.component?.className == QrScannerActivity::class.java.name)
            shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra(QrScannerActivity.EXTRA_PAYLOAD, value))
        }
        compose.waitForIdle()
    }

    /** A GPS fix at this place, after the 10 s that the app's GPS services ask between fixes. */
    private fun fix(place: DestinationConfig) = scenario!!.onActivity {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11))
        shadowOf(it.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = place.latitude
            longitude = place.longitude
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** A QR that a station terminal at this place shows, issued the way the station app asks for it. */
    private fun stationQr(place: DestinationConfig, terminal: String): String {
        val stations = StationApiClient()
        val enrollment = (stations.register(stub.baseUrl(), stub.issueStationEnrollmentToken(), terminal, null,
            "station-$terminal", place) as StationApiOutcome.Success).value
        return (stations.issueQr(enrollment) as StationApiOutcome.Success).value.token
    }

    private fun pack(id: String) = "gps://organizations/${stub.organizationId()}/packs/$id?v=1"

    /** A new phone set up for deliveries, approved by the operator, with an approved work account; its principal. */
    private fun approvedPhoneAndAccount(): String {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        click("배송용 단말로 설정")
        click("종료")
        type("서버 주소", stub.baseUrl())
        click("이 휴대폰 다시 승인 요청")
        waitFor("the enrollment request") { stub.pendingEnrollmentRequests().isNotEmpty() }
        stub.approveEnrollment(stub.pendingEnrollmentRequests().single())
        waitFor("the approved phone") {
            compose.mainClock.advanceTimeBy(3_100) // the approval check polls every 3 s
            shown("이 휴대폰은 승인되었습니다.")
        }
        click("계정·승인 확인하기")
        type("관리자가 확인할 본인 이름", "김운반")
        click("업무계정 승인 요청")
        waitFor("the access request") { shown("관리자 승인 대기 · 김운반") }
        val journal = MobileCustodyJournal.encrypted(app)
        stub.approveActor(journal.state().accounts.single().requestId)
        click("원래 승인 요청 다시 확인")
        waitFor("the approved account") { shown("승인된 업무계정 · 김운반") }
        return requireNotNull(journal.state().accounts.single().profile?.principalId)
    }

    /** The operator's shipment from A to B with two packs, chosen on the phone and planned one-way or round trip. */
    private fun plannedShipment(principal: String, mode: String): String {
        val deviceId = TrackingPreferences(app).load().deviceId
        val shipmentId = stub.addShipment(principal, deviceId,
            originA.label, originA.latitude, originA.longitude, originA.radiusMeters,
            destinationB.label, destinationB.latitude, destinationB.longitude, destinationB.radiusMeters,
            mapOf("pack-1" to listOf("item-1", "item-2"), "pack-2" to listOf("item-3")))
        chooseShipment()
        click(mode)
        click("$mode 계획 저장")
        waitFor("the saved plan") { shown(if (mode == "왕복") "왕복 · A → B 인계 → A 복귀" else "편도 · A → B 인계") }
        return shipmentId
    }

    /**
     * Picks the shipment in the custody panel's shipment list (again after the panel has left the home's list,
     * which forgets the choice). The workspace chips carry the labels the code gives them.
     */
    private fun chooseShipment() {
        val chips = hasText(CustodyWorkspace.SHIPMENTS.label) and isSelectable()
        waitFor("the custody panel at rest") {
            runCatching { compose.onNode(hasScrollAction()).performScrollToNode(chips) }.isSuccess &&
                compose.onAllNodes(chips and isEnabled()).fetchSemanticsNodes().size == CustodyWorkspace.entries.size
        }
        compose.onAllNodes(chips)[CustodyWorkspace.SHIPMENTS.ordinal].performScrollTo().performClick()
        click(destinationB.label)
        waitFor("the chosen shipment") { shown("이번 배송 · ${destinationB.label}") }
    }

    /** Loads both packs at A, carries them to B with the hand-off's GPS and receives them with B's station QR. */
    private fun loadAndReceive(onTheWay: () -> Unit = {}) {
        chooseShipment()
        scan("소형박스 라벨 촬영", pack("pack-1"))
        scan("소형박스 추가 촬영", pack("pack-2"))
        click("상자 검토", substring = true)
        click("실물 확인 후 출고 확정")
        waitFor("the load") { shown("출고를 확정하고 영수증을 보관했습니다.") }
        // The hand-off's GPS shares the run; its fix at B is sent.
        waitFor("the hand-off's GPS") { TrackingRuntime.state.value.let { it.activeSession != null && !it.preparingResume } }
        fix(destinationB)
        waitFor("the fix at B") { TrackingRuntime.state.value.queuedLocationCount == 1 }
        click("동기화 다시 시도")
        waitFor("the fix at B on the server") { TrackingRuntime.state.value.lastUploadResult?.acceptedByServer == 1 }
        onTheWay()
        chooseShipment()
        scan("거점 QR로 도착 인증", stationQr(destinationB, "terminal-b"))
        waitFor("the arrival at B") { shown("인수할 상자를 확인하세요") }
        scan("소형박스 라벨 촬영", pack("pack-1"))
        scan("소형박스 추가 촬영", pack("pack-2"))
        click("상자 검토", substring = true)
        click("실물 인수 확인 후 배달 완료")
        waitFor("the receive") { shown("인수를 확정하고 영수증을 보관했습니다.") }
    }

    @Test
    fun roundTripReturnsEmptyToAAfterTheReceive() {
        val principal = approvedPhoneAndAccount()
        val shipmentId = plannedShipment(principal, "왕복")
        // Control saves the road plan from A to B (a straight line at 40 km/h in the stand-in).
        stub.saveRoadPlan(shipmentId)
        click("계획 경로 다시 확인")
        waitFor("the road plan") { shown("km · 계획 소요시간 약") }
        assertTrue(shown("${originA.label} → ${destinationB.label}"))

        loadAndReceive()
        click("빈손 복귀 시작 · GPS 공유")
        waitFor("the return's GPS") { returning != null && shown("GPS 잠시 멈추기") }
        repeat(2) { fix(originA) }
        waitFor("the arrival at A") { shown("출발지 A의 QR 촬영") }

        // A's terminal first shows a QR that expires before it is scanned (the stand-in's clock is left alone:
        // the finish checks the phone's time against the proof's).
        stub.setQrLifetime(1_000, 500)
        val expired = stationQr(originA, "terminal-a")
        Thread.sleep(1_100)
        stub.setQrLifetime(120_000, 60_000)
        scan("출발지 A의 QR 촬영", expired)
        waitFor("the refused QR") { shown("QR이 만료됐습니다.") }
        // The refused request is looked up on the server and cleared before a new QR is scanned.
        click("원래 요청의 결과 확인")
        // The cleanup asks first; going back keeps the request.
        click("미실행 요청 정리")
        click("돌아가기")
        waitFor("the kept request") { shown("확인 중인 원래 요청이 있습니다") && !shown("돌아가기") }
        click("미실행 요청 정리")
        click("확인 후 정리")
        waitFor("the cleared request") { shown("실행되지 않은 요청을 정리했습니다.") }
        click("확인")
        scan("출발지 A의 QR 촬영", stationQr(originA, "terminal-a"))
        waitFor("the proof at A") { shown("A 인증 확인") }
        click("복귀 운행 마치기")
        waitFor("the finished round trip") { shown("왕복 운행 완료") }
        // The screen can show the finish before the return service has handled it and stopped.
        waitFor("the return service stopped") { shadowOf(returning!!.get()).isStoppedBySelf }
    }

    @Test
    fun oneWayTripIsCompleteOnceReceived() {
        plannedShipment(approvedPhoneAndAccount(), "편도")
        loadAndReceive {
            // The running trip's map: the route's provider named once; enlarged, the screen holds the new live MapView.
            waitFor("the route") { scrolledTo("직선 경로 (시험용 대체 서버)") }
            assertEquals(1, compose.onAllNodes(hasText("직선 경로 (시험용 대체 서버)", substring = true)).fetchSemanticsNodes().size)
            click("지도 크게 보기")
            waitFor("the enlarged map") { shown("지도 닫기") && shown("지도를 불러오고 있습니다") }
            fun mapViews(view: View): List<View> = if (view is MapView) listOf(view)
                else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { mapViews(group.getChildAt(it)) } }.orEmpty()
            scenario!!.onActivity { activity ->
                assertEquals(listOf("resumed"), mapViews(activity.window.decorView).map { Shadow.extract<ShadowMapView>(it).lifecycle })
            }
            click("지도 닫기")
        }
        waitFor("the one-way completion") { scrolledTo("편도 운행 완료") }
    }
}
