package com.dorvonor.carrier

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvonor.carrier.data.TrackingPreferences
import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.DeviceRole
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.stub.TrackingStub
import com.dorvonor.carrier.tracking.TrackingForegroundService
import com.dorvonor.carrier.tracking.TrackingRuntime
import com.dorvonor.carrier.ui.AppInformationActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.keystore.AndroidKeyStoreStandIn

/** The app's start and its delivery and station jobs, through MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule is used because ActivityScenario launches the activity, and the rule only
     * queries what that activity composes.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Application = ApplicationProvider.getApplicationContext()
    private lateinit var server: TrackingStub
    /**
     * Stays null in a test that never calls start, so tearDown closes it only when it exists.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun setUp() {
        // Installed before anything reads TrackingPreferences, which uses the keystore.
        AndroidKeyStoreStandIn.install()
        server = TrackingStub.start()
        TrackingRuntime.trackingStopped() // the runtime is process-wide; each test starts with no run
    }

    @After
    fun tearDown() {
        scenario?.close()
        server.close()
    }

    private fun start() {
        preferences().load() // warms this JVM's keystore and crypto up, so the activity's own load is quick
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Lets the saved settings load (off the main thread) before Compose is queried: the loading
        // screen's spinner never idles.
        repeat(40) {
            idle(50)
            Thread.sleep(25)
        }
    }

    /**
     * idleFor advances the paused main looper's clock and runs every task that falls due. The
     * default of 0 runs only tasks already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Waits for work that the app runs off the main thread, letting the main looper and Compose run. */
    private fun awaitUntil(condition: () -> Boolean) {
        // The deadline uses wall-clock time. On timeout, the failure lists the Text value of every
        // semantics node on screen.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) {
                "condition not met in time; on screen: " + compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
                    .mapNotNull { node -> node.config.firstOrNull { it.key.name == "Text" }?.value?.toString() }
            }
            // Each round advances the looper by 100 ms, so delayed app tasks become due while real
            // background work gets time to finish.
            idle(100)
            compose.waitForIdle()
            Thread.sleep(20)
        }
    }

    private fun awaitText(text: String) = awaitUntil {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun scrollTo(matcher: SemanticsMatcher) = compose.onNode(hasScrollAction()).performScrollToNode(matcher)

    private fun field(label: String, value: String) {
        // Requiring a set-text action picks the editable field carrying the label, not a plain
        // text with the same words.
        val matcher = hasSetTextAction() and hasText(label)
        // Scrolling comes first because a lazy list composes only visible rows. The call needs
        // exactly one scrollable node on screen.
        scrollTo(matcher)
        compose.onNode(matcher).performTextReplacement(value)
    }

    private fun click(text: String) {
        scrollTo(hasText(text))
        compose.onNodeWithText(text).performClick()
    }

    private fun preferences() = TrackingPreferences(context)

    /**
     * Saving the role, the guide flag and a credential makes start go straight to the delivery
     * screen. The default empty token leaves the phone unapproved.
     */
    private fun deliveryDevice(token: String = "") = preferences().apply {
        saveDeviceRole(DeviceRole.DELIVERY)
        markGuideSeen(DeviceRole.DELIVERY)
        saveDeviceCredential(server.baseUrl(), token)
    }

    @Test
    fun firstStartShowsTheRoleChoiceAndDeliverySavesTheRoleAndOpensTheGuide() {
        start()
        awaitText("배송용 단말로 설정")
        compose.onNodeWithText("거점 QR 단말로 설정").assertExists()
        click("배송용 단말로 설정")
        awaitText("배송 따라 하기")
        assertEquals(DeviceRole.DELIVERY, preferences().load().deviceRole)
        // From the lesson to the step guide: a step on and back, then closed.
        compose.onNodeWithText("틈새 길찾기부터 바로 연습").performClick()
        compose.onNodeWithText("다음").performClick()
        awaitText("사용 안내 · 2/6")
        compose.onNodeWithText("이전").performClick()
        awaitText("사용 안내 · 1/6")
        compose.onNodeWithText("닫기").performClick()
        awaitUntil { preferences().hasSeenGuide(DeviceRole.DELIVERY) }
    }

    @Test
    fun savingSettingsRefusesABadAddressAndSavesAGoodOne() {
        // The device id is read from preferences first, so the stub enrolls the same id that the
        // app will send.
        deliveryDevice(token = server.enrollDevice(preferences().load().deviceId))
        start()
        awaitText("단말 승인")
        // An http address is refused. The assertion below shows the saved address stays the
        // stub's.
        field("서버 주소", "http://carrier.example.org")
        field("도착지 이름", "A 창고")
        field("위도", "37.5")
        field("경도", "127.0")
        field("물품 설명", "상자")
        click("서버·도착지·물품 설정 저장")
        awaitText("배포용 앱은 HTTPS 서버만 사용할 수 있습니다.")
        assertEquals(server.baseUrl(), preferences().load().server.baseUrl)
        // Advancing the Compose clock 5 s lets the snackbar time out, so the wait below sees it
        // gone.
        compose.mainClock.advanceTimeBy(5_000) // the notice shows once (a snackbar) and goes
        awaitUntil { compose.onAllNodes(hasText("배포용 앱은 HTTPS 서버만 사용할 수 있습니다.")).fetchSemanticsNodes().isEmpty() }

        // With a trailing slash the save succeeds, and the stored address equals the base URL
        // without the slash.
        field("서버 주소", server.baseUrl() + "/")
        click("서버·도착지·물품 설정 저장")
        awaitUntil { preferences().load().destination?.label == "A 창고" }
        val saved = preferences().load()
        assertEquals(server.baseUrl(), saved.server.baseUrl)
        // Only the description was filled in, so both other cargo values are saved as null.
        assertEquals(CargoConfig("상자", null, null), saved.cargo)
    }

    @Test
    fun theBuildLineOpensTheAppInformation() {
        deliveryDevice()
        start()
        awaitText("앱 정보·업데이트")
        compose.onNodeWithText("앱 정보·업데이트").performClick()
        // Robolectric records the started activity instead of opening it, so the test checks the
        // intent's class name.
        assertEquals(AppInformationActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
    }

    @Test
    fun enrollmentApprovedOnTheServerSavesTheCredential() {
        // No token here, so the screen offers to ask for approval again.
        deliveryDevice()
        start()
        awaitText("이 휴대폰 다시 승인 요청")
        click("이 휴대폰 다시 승인 요청")
        awaitUntil { server.pendingEnrollmentRequests().isNotEmpty() }
        val credential = server.approveEnrollment(server.pendingEnrollmentRequests().single())
        awaitUntil {
            // Each check advances 3_100 ms, just past one 3 s poll, until the credential is stored
            // and the request cleared.
            compose.mainClock.advanceTimeBy(3_100) // the approval check polls every 3 s
            // The credential is written before the pending request is cleared (off the main thread).
            preferences().load().let { it.server.bearerToken == credential && it.pendingDeviceEnrollment == null }
        }
    }

    @Test
    fun startedTrackingRecordsFedFixesAndUploadsThem() {
        val token = server.enrollDevice(preferences().load().deviceId)
        deliveryDevice(token).save(
            ServerConfig(server.baseUrl(), token),
            DestinationConfig("A 창고", 37.5, 127.0, 100.0),
            CargoConfig("상자", 3.0, "box"),
            null,
        )
        // Permissions are granted before start, so the start button is not blocked on location
        // access.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        start()
        click("배송 시작 · 위치 공유")
        // Reading nextStartedService consumes the recorded intent. Each later service intent is
        // fetched the same way and delivered with the next start id.
        val startIntent = shadowOf(context).nextStartedService
        assertNotNull(startIntent)
        val service = Robolectric.buildService(TrackingForegroundService::class.java, startIntent).create()
        service.startCommand(0, 1)
        awaitUntil { TrackingRuntime.state.value.statusMessage.startsWith("추적 중") }

        val locations = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        // Two fixes, at latitude 37.491 and 37.492, so each wait can tell its own fix arrived.
        for (step in 1..2) {
            val fix = Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 37.49 + step * 0.001
                longitude = 127.0
                accuracy = 5f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            }
            // Each fix is simulated only after this idle, so the service's periodic location
            // request is due when the fix comes in.
            idle(10_000) // the service asks for a fix every 10 s
            locations.simulateLocation(fix)
            awaitUntil { TrackingRuntime.state.value.lastRawLocation?.latitude == fix.latitude }
        }

        click("동기화 다시 시도")
        service.withIntent(shadowOf(context).nextStartedService).startCommand(0, 2)
        // Waits for an empty queue and a recorded upload result. Afterwards the distance to the
        // destination must also be set.
        awaitUntil { TrackingRuntime.state.value.queuedLocationCount == 0 && TrackingRuntime.state.value.lastUploadResult != null }
        assertNotNull(TrackingRuntime.state.value.distanceToDestinationMeters)

        click("배송 종료 · 위치 공유 중지")
        service.withIntent(shadowOf(context).nextStartedService).startCommand(0, 3)
        // Checked right after the third command without waiting, so stopping clears the session
        // within startCommand.
        assertNull(TrackingRuntime.state.value.activeSession)
        service.destroy()
    }

    @Test
    fun aRefusedStartShowsItsNoticeOnceAndAGoodStartClearsIt() {
        val token = server.enrollDevice(preferences().load().deviceId)
        deliveryDevice(token).save(
            ServerConfig(server.baseUrl(), token), DestinationConfig("A 창고", 37.5, 127.0, 100.0), CargoConfig("상자", null, null), null,
        )
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        start()
        // Emptying the description makes the start refused. The count check then proves the notice
        // appears exactly once.
        field("물품 설명", "")
        click("배송 시작 · 위치 공유")
        awaitText("물품 설명을 입력하세요.")
        assertEquals(1, compose.onAllNodes(hasText("물품 설명을 입력하세요.")).fetchSemanticsNodes().size)
        field("물품 설명", "상자")
        click("배송 시작 · 위치 공유")
        // A started-service intent shows the second start was accepted. The wait below then shows
        // the old notice goes away.
        assertNotNull(shadowOf(context).nextStartedService)
        awaitUntil { compose.onAllNodes(hasText("물품 설명을 입력하세요.")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun stationRegistersShowsItsQrAndSwitchingRoleClearsIt() {
        // A station role with no enrollment opens the registration form directly, skipping the
        // guide.
        preferences().apply {
            saveDeviceRole(DeviceRole.STATION)
            markGuideSeen(DeviceRole.STATION)
        }
        start()
        awaitText("거점 QR 단말 등록")
        field("서버 주소", server.baseUrl())
        field("거점 등록 코드", server.issueStationEnrollmentToken())
        click("거점 단말 등록")
        // No station was chosen, so the default first catalogue entry is saved; the assertion
        // below expects it to be SR-01.
        awaitUntil { preferences().load().stationEnrollment != null }
        awaitUntil {
            // Matches the exact description that StationQr sets on the QR image, which appears
            // only after the stub issues a QR.
            compose.onAllNodes(SemanticsMatcher.expectValue(androidx.compose.ui.semantics.SemanticsProperties.ContentDescription, listOf("도착 확인 QR")))
                .fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription("도착 확인 QR").assertExists()
        assertEquals("SR-01", preferences().load().stationEnrollment?.stationId)
        // On this small screen the QR's buttons are reached by scrolling.
        scrollTo(hasText("거점 위치 또는 단말 다시 등록"))
        compose.onNodeWithText("거점 위치 또는 단말 다시 등록").assertIsDisplayed()

        // Changing role must clear both the saved role and the station enrollment, bringing back
        // the role choice.
        compose.onNodeWithText("역할 변경").performClick()
        awaitText("배송용 단말로 설정")
        val cleared = preferences().load()
        assertNull(cleared.deviceRole)
        assertNull(cleared.stationEnrollment)
    }
}
