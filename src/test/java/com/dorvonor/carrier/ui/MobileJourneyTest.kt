package com.dorvonor.carrier.ui

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.test.core.app.ApplicationProvider
import com.dorvonor.carrier.QrScannerActivity
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileReturnContext
import com.dorvonor.carrier.data.MobileReturnJson
import com.dorvonor.carrier.data.MobileReceipt
import com.dorvonor.carrier.data.MobileReturnStatus
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.data.PayloadJson
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.data.TrackingApiClient
import com.dorvonor.carrier.data.TrackingApiOutcome
import com.dorvonor.carrier.data.TrackingPreferences
import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.PermissionQuality
import com.dorvonor.carrier.domain.RawLocationSample
import com.dorvonor.carrier.domain.ScopedLocationPayload
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.stub.TrackingStub
import com.dorvonor.carrier.stub.maplibre.ShadowMapView
import com.dorvonor.carrier.tracking.ReturnTrackingForegroundService
import com.dorvonor.carrier.tracking.ReturnTrackingPhase
import com.dorvonor.carrier.tracking.ReturnTrackingRuntime
import com.dorvonor.carrier.tracking.TrackingRuntime
import com.dorvonor.carrier.update.CustodyUpdateAdmission
import java.util.UUID
import org.json.JSONObject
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.android.controller.ServiceController
import stubs.keystore.AndroidKeyStoreStandIn

/**
 * The journey jobs through the app against the server stand-in: a round trip planned from the
 * delivery home, the empty return with its GPS service until COMPLETED, the saved road plan and the
 * running trip's route map (MapLibre's view is the stubs/maplibre stand-in).
 */
@RunWith(RobolectricTestRunner::class)
class MobileJourneyTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: TrackingStub
    private var service: ServiceController<ReturnTrackingForegroundService>? = null
    private var serviceStarts = 0

    private val originA = DestinationConfig("출발지 A 창고", 37.5665, 126.9780, 100.0)
    private val destinationB = DestinationConfig("인계지 B 거점", 37.4979, 127.0276, 100.0)

    private class Driver(val server: ServerConfig, val deviceId: String, val account: MobileAccount, val shipment: MobileShipment)

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        // MainActivity does this at start; journey work takes its admission from it.
        CustodyUpdateAdmission.initialize(context)
        stub = TrackingStub.start()
    }

    @After
    fun stop() {
        service?.destroy()
        TrackingRuntime.trackingStopped()
        stub.close()
    }

    /** An enrolled phone with an approved work account and one bound custody shipment, stored as the app stores them. */
    private fun driver(): Driver {
        val preferences = TrackingPreferences(context)
        val deviceId = preferences.load().deviceId
        val credential = stub.enrollDevice(deviceId)
        preferences.saveDeviceCredential(stub.baseUrl(), credential)
        val server = ServerConfig(stub.baseUrl(), credential)
        val api = MobileCustodyApi(server, stub.organizationId(), deviceId)
        val authority = api.context()
        val journal = MobileCustodyJournal.encrypted(context)
        val identity = CustodyDraftIdentity(stub.baseUrl(), authority.authorityId, authority.organizationId, deviceId)
        val registered = journal.registerAccount(identity, "운반자", "request-${UUID.randomUUID()}")
        api.actorRequest(
            authority, registered.token,
            JSONObject().put("expectedOrganizationId", authority.organizationId)
                .put("expectedAuthorityId", authority.authorityId)
                .put("requestId", registered.requestId).put("displayName", "운반자"),
        )
        stub.approveActor(registered.requestId)
        journal.saveProfile(registered, JSONObject(api.actorMe(authority, registered.token).raw))
        val account = journal.state().accounts.single { it.requestId == registered.requestId }
        stub.seedJourneyShipment(
            deviceId, "shipment-1",
            originA.label, originA.latitude, originA.longitude, originA.radiusMeters,
            destinationB.label, destinationB.latitude, destinationB.longitude, destinationB.radiusMeters,
        )
        val shipment = journal.saveShipment(api.shipment(authority, account.token, "shipment-1"))
        return Driver(server, deviceId, account, shipment)
    }

    /** Hands the services the app started to the return service, as Android would. */
    private fun forwardServices() {
        val application = shadowOf(ApplicationProvider.getApplicationContext<Application>())
        while (true) {
            val intent = application.nextStartedService ?: return
            if (intent.component?.className != ReturnTrackingForegroundService::class.java.name) continue
            val controller = service
                ?: Robolectric.buildService(ReturnTrackingForegroundService::class.java, intent).create()
                    .also { service = it }
            controller.get().onStartCommand(intent, 0, ++serviceStarts)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            forwardServices()
            compose.waitForIdle()
            if (condition()) return
            if (System.currentTimeMillis() > end) {
                val texts = compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
                    .mapNotNull { node -> node.config.firstOrNull { it.key.name == "Text" }?.value?.toString() }
                throw AssertionError("timed out waiting for $what; on screen: $texts")
            }
            Thread.sleep(20)
        }
    }

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    private fun enabled(text: String) =
        compose.onAllNodes(hasText(text) and isEnabled()).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String, substring: Boolean = false) {
        compose.onNode(hasText(text, substring = substring)).performScrollTo().performClick()
    }

    private fun planRoundTrip() {
        waitFor("the mode choice") { enabled("왕복") }
        click("왕복")
        click("왕복 계획 저장")
        waitFor("the saved plan") { shown("왕복 · A → B 인계 → A 복귀") && shown("서버 상태 새로고침") }
    }

    @Test
    fun roundTripIsPlannedFromTheDeliveryHome() {
        driver()
        val saved = TrackingPreferences(context).load()
        compose.setContent {
            CarrierApp(
                resumeEpoch = 0, initialConfiguration = saved, onCreate = {}, onStartExisting = {}, onStopTracking = {},
                onUploadNow = {}, onCompleteDelivery = {}, onStartCustodyHandoff = {}, onStartCustodyReceive = {},
                onSaveConfiguration = { _, _, _, _ -> }, onSavePendingEnrollment = {}, onClearPendingEnrollment = {},
                onSaveDeviceCredential = { _, _ -> }, onVerifiedArrivalProof = {}, onSwitchDeviceRole = {},
                onOpenDeviceSettings = {}, installSurfaceGeneration = stub.organizationId(),
            )
        }
        fun scrolledTo(text: String) = runCatching {
            compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        }.isSuccess
        waitFor("the journey panel") { scrolledTo("왕복") && scrolledTo("서버 상태 새로고침") }
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("왕복"))
        compose.onNodeWithText("왕복").performClick()
        waitFor("the round trip choice") { scrolledTo("왕복 계획 저장") }
        compose.onNodeWithText("왕복 계획 저장").performClick()
        // Not scrolled while the plan is sent: a panel scrolled out of the list leaves composition and
        // its work with it.
        waitFor("the saved round trip") { shown("왕복 · A → B 인계 → A 복귀") }
        compose.onNodeWithText("출발지 A · ${originA.label}").assertExists()
    }

    @Test
    fun emptyReturnRunsFromStartToCompleted() {
        val driver = driver()
        shadowOf(ApplicationProvider.getApplicationContext<Application>())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val shipment = mutableStateOf(driver.shipment)
        compose.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                MobileJourneyPanel(driver.server, shipment.value, driver.account)
            }
        }
        planRoundTrip()

        // B confirms the receive (the custody part's job): the shipment now carries its receipt.
        val receiveCommandId = stub.markJourneyShipmentReceived("shipment-1")
        shipment.value = driver.shipment.copy(
            status = "RECEIVED",
            receiveReceipt = MobileReceipt(
                driver.shipment.scope, "RECEIVE", receiveCommandId, "review-receive", "a".repeat(64), "proof-b",
                System.currentTimeMillis(), listOf("item-1"), 1, "journal-1", null, "{}",
            ),
        )
        waitFor("the return start") { enabled("빈손 복귀 시작") }
        click("빈손 복귀 시작")
        waitFor("return GPS") { ReturnTrackingRuntime.state.value.phase == ReturnTrackingPhase.TRACKING }

        val locations = shadowOf(context.getSystemService(LocationManager::class.java))
        repeat(2) {
            val received = ReturnTrackingRuntime.state.value.serverState?.receivedEventCount ?: 0L
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = originA.latitude
                longitude = originA.longitude
                accuracy = 5f
                time = System.currentTimeMillis()
                // The service asks for a fix every 10 s; the simulated ones are that far apart.
                elapsedRealtimeNanos = (it + 1) * 11_000_000_000L
            })
            waitFor("fix ${it + 1} on the server") {
                (ReturnTrackingRuntime.state.value.serverState?.receivedEventCount ?: 0L) > received
            }
            if (it == 0) {
                // A pause confirms the sent fixes and stops collecting; sharing then resumes.
                click("GPS 공유 일시 중지")
                waitFor("paused GPS") {
                    ReturnTrackingRuntime.state.value.phase == ReturnTrackingPhase.PAUSED && enabled("복귀 GPS 공유 시작")
                }
                click("복귀 GPS 공유 시작")
                waitFor("resumed GPS") { ReturnTrackingRuntime.state.value.phase == ReturnTrackingPhase.TRACKING }
            }
        }
        assertEquals(MobileReturnStatus.ARRIVED, ReturnTrackingRuntime.state.value.serverState?.status)

        // Origin A's station terminal shows its QR; the phone scans it.
        val enrollment = (StationApiClient().register(
            stub.baseUrl(), stub.issueStationEnrollmentToken(), "terminal-a", "A 단말", "station-a", originA,
        ) as StationApiOutcome.Success).value
        val qr = (StationApiClient().issueQr(enrollment) as StationApiOutcome.Success).value
        waitFor("the QR scan") { enabled("QR 스캔하기") }
        click("QR 스캔하기")
        val scanner = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(QrScannerActivity::class.java.name, scanner.intent.component?.className)
        shadowOf(compose.activity).receiveResult(
            scanner.intent, Activity.RESULT_OK, Intent().putExtra(QrScannerActivity.EXTRA_PAYLOAD, qr.token),
        )
        waitFor("the origin proof") { shown("A 인증 확인", substring = true) && enabled("복귀 완료") }

        click("복귀 완료")
        waitFor("the completed return") { ReturnTrackingRuntime.state.value.phase == ReturnTrackingPhase.COMPLETED }
        waitFor("the completion on screen") { shown("왕복 운행 완료") }
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
    }

    @Test
    fun unsentReturnStartIsLookedUpAndClearedBeforeANewStart() {
        val driver = driver()
        val shipment = mutableStateOf(driver.shipment)
        compose.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                MobileJourneyPanel(driver.server, shipment.value, driver.account)
            }
        }
        planRoundTrip()
        // A START request stored on the phone whose sending was interrupted: the server never saw it.
        val receiveCommandId = stub.markJourneyShipmentReceived("shipment-1")
        val principal = requireNotNull(driver.account.profile?.principalId)
        val api = MobileCustodyApi(driver.server, stub.organizationId(), driver.deviceId)
        val response = api.journey(driver.account.token, driver.shipment.scope, principal)
        val journeys = MobileJourneyJournal.encrypted(context)
        journeys.adoptPlan(response)
        journeys.prepareReturn(MobileReturnJson.startDraft(
            MobileReturnContext(requireNotNull(response.plan), principal, receiveCommandId),
            UUID.randomUUID().toString(), UUID.randomUUID().toString(), System.currentTimeMillis(),
        ))
        shipment.value = driver.shipment.copy(
            status = "RECEIVED",
            receiveReceipt = MobileReceipt(
                driver.shipment.scope, "RECEIVE", receiveCommandId, "review-receive", "a".repeat(64), "proof-b",
                System.currentTimeMillis(), listOf("item-1"), 1, "journal-1", null, "{}",
            ),
        )
        waitFor("the pending request") { enabled("원래 요청 기록 확인") }
        assertTrue(shown("확인 중인 원래 요청이 있습니다"))
        click("원래 요청 기록 확인")
        waitFor("the missing original") { enabled("요청 정리") }
        assertTrue(shown("서버에서 원래 요청의 실행 결과를 찾지 못했습니다", substring = true))
        click("요청 정리")
        waitFor("the cleared request") { shown("실행되지 않은 요청을 정리했습니다. 새 요청을 만들 수 있습니다.") }
        compose.onNodeWithText("확인").performClick()
        waitFor("a new start") { enabled("빈손 복귀 시작") }
    }

    @Test
    fun roadPlanShowsItsDistanceAndDuration() {
        val driver = driver()
        stub.saveRoadPlan("shipment-1")
        compose.setContent { MobileRoadPlanPanel(driver.server, driver.shipment, driver.account, externalBusy = false) }
        waitFor("the road plan") { shown("계획 소요시간", substring = true) }
        compose.onNodeWithText("${originA.label} → ${destinationB.label}").assertExists()
        // A to B is about 6.8 km of straight line, 40 km/h in the stand-in.
        compose.onNode(hasText("km · 계획 소요시간 약", substring = true)).assertExists()
        compose.onNodeWithText("계획 경로 펼치기").performClick()
        compose.onNodeWithText(activeMapPositionLabel(ActiveMapPositionKind.PLANNED)).assertExists()
    }

    @Test
    fun runningTripMapOpensWithItsRoute() {
        val driver = driver()
        val now = System.currentTimeMillis()
        val run = TrackingRunConfig(
            TrackingSession(stub.organizationId(), "trip-map", "session-map", now),
            destinationB, CargoConfig("상자", null, null), driver.server, driver.deviceId,
        )
        val sample = RawLocationSample(
            originA.latitude, originA.longitude, 5f, null, null, null, "gps", now, now, PermissionQuality.PRECISE, false,
        )
        val line = PayloadJson.location(ScopedLocationPayload("event-map-1", run.session.organizationId,
            run.session.tripId, run.session.sessionId, 1, sample))
        assertTrue(TrackingApiClient().upload(run, listOf(line)) is TrackingApiOutcome.Success)
        TrackingRuntime.trackingStarted(run, "GPS")
        compose.setContent {
            val runtime by TrackingRuntime.state.collectAsState()
            Column(Modifier.verticalScroll(rememberScrollState())) {
                CustodyTripSection(driver.server, driver.deviceId, runtime)
            }
        }
        waitFor("the route") { shown("km · 약", substring = true) }
        compose.onAllNodesWithText("직선 경로 (시험용 대체 서버)", substring = true).assertCountEquals(1)
        compose.onNodeWithText("지도 크게 보기").performScrollTo().performClick()
        compose.onNodeWithText("지도 닫기").assertExists()
        compose.onNodeWithText("지도를 불러오고 있습니다").assertExists()
        // The screen holds the enlarged map's new MapView, not the first one, which is destroyed.
        fun mapViews(view: View): List<View> = if (view is MapView) listOf(view)
            else (view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { mapViews(group.getChildAt(it)) } }.orEmpty()
        assertEquals(listOf("resumed"), mapViews(compose.activity.window.decorView).map { Shadow.extract<ShadowMapView>(it).lifecycle })
    }
}
