/*
 * Drives the pilot screens end to end under Robolectric and Compose. Tests click buttons by their
 * visible text, wait on state written to PilotStore, and feed GPS fixes through the shadow
 * LocationManager. Robolectric only records the services and activities that the screen starts, so
 * each test picks up the recorded intent and runs PilotService, the planner, the scanner or a
 * result by hand. A startId is passed in increasing order each time the same service instance is
 * given a new command. Tests that talk to a server start a TrackingStub, toggle its reachability,
 * and have it render terminal QR codes and publish updates. The server reference is shared with
 * tearDown so that whichever one is running gets closed.
 */
package com.dorvonor.carrier.pilot

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.hardware.Camera
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvonor.carrier.MainActivity
import com.dorvonor.carrier.QrScannerActivity
import com.dorvonor.carrier.qrPreviewFrame
import com.dorvonor.carrier.stub.TrackingStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class PilotActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Without the legacy_outdoor extra, the activity forwards to MainActivity instead (see the
     * first test).
     */
    private val pilot = Intent(app, PilotActivity::class.java).putExtra("legacy_outdoor", true)
    /**
     * Reassigned whenever a test starts a server, including the replacement started mid-test, so
     * tearDown closes the most recent one.
     */
    private var server: TrackingStub? = null

    @After
    fun tearDown() {
        // Null when the test never started a server.
        server?.close()
    }

    /** The pilot server and release host stand-in, reached through stubs/hosts; the device keystore stand-in. */
    private fun startServer(): TrackingStub {
        // The keystore is installed before the server starts, and before any encrypted storage is
        // touched.
        AndroidKeyStoreStandIn.install()
        // Fails the test at once if the server does not serve its named hosts, rather than timing
        // out later in a waitFor.
        return TrackingStub.start().also { server = it; assertTrue(it.namedHostsServed()) }
    }

    /**
     * Fixes are 8 m accurate. time and elapsedRealtimeNanos come from the same millisecond value,
     * for example at = 1_000 gives 1_000_000_000 ns. Tests pass later fixes at +1_000 and +2_000
     * ms.
     */
    private fun fix(latitude: Double, longitude: Double, at: Long = System.currentTimeMillis()) =
        Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 8f
            time = at
            elapsedRealtimeNanos = at * 1_000_000 // the location manager passes on a fix only after its update interval
        }

    private fun feed(location: Location) {
        // The shadow delivers the fix to the registered listeners.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        // Idling the main looper runs callbacks posted there, so the store reflects the fix before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls for up to 15 s. Compose's waitUntil throws on timeout, which fails the test.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(15_000) { condition() }

    /**
     * Uses a substring match, so labels that carry counts or suffixes still match.
     */
    private fun waitForText(text: String) =
        waitFor { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Opens a short-lived PilotStore for each read and closes it through use, so tests never hold
     * a store across screen work.
     */
    private fun <T> inStore(read: (PilotStore) -> T): T = PilotStore(app).use(read)

    /** The route the planner hands back (서울역 → 시청), kept as the next run's plan. */
    private fun storeRoutePlanToCityHall() {
        // The plan goes through validatePilotPlan with the device region, the same check that
        // planner results meet, before it is stored as the pending plan.
        val plan = validatePilotPlan(pilotRoutePlan(pilotPlace("시청", 126.9780, 37.5665)).toString(), pilotRegion(app))
        inStore { it.put("pending_route_plan", plan.toString()) }
    }

    /** The terminal token of the link that the screen hands to the share sheet. */
    private fun sharedTerminalToken(): String {
        var chooser: Intent? = null
        waitFor {
            // Drains every started activity and keeps the last chooser. The share may start after
            // the click has been processed, so the whole drain is retried inside waitFor.
            chooser = generateSequence { shadowOf(app).nextStartedActivity }.lastOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        @Suppress("DEPRECATION")
        val text = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // If the marker is missing, substringAfter returns the whole text, and the server is then
        // handed an unusable token.
        return text.substringAfter("#terminal=")
    }

    /** The scanner started for a result hands back the code it read. */
    private fun scanned(screen: ActivityScenario<PilotActivity>, value: String) {
        screen.onActivity {
            // Checks that the screen asked for QrScannerActivity before answering, then returns
            // RESULT_OK with the code under "qr_value".
            val request = shadowOf(it).nextStartedActivityForResult.intent
            assertEquals(QrScannerActivity::class.java.name, request.component?.className)
            shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().putExtra("qr_value", value))
        }
    }

    @Test
    fun withoutTheLegacyFlagItGoesToTheDeliveryHome() {
        // Only create is needed, because the forward happens there.
        val controller = Robolectric.buildActivity(PilotActivity::class.java).create()
        assertEquals(MainActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component?.className)
        // The activity finishes itself after forwarding, so it does not stay on the back stack.
        assertTrue(controller.get().isFinishing)
        controller.destroy()
    }

    @Test
    fun sharingTurnsOnWithAFedFixAndOffFromThePilotScreen() {
        val server = startServer()
        // Location permissions are granted before launch, so neither sharing nor the run stops at
        // a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ActivityScenario.launch<PilotActivity>(pilot).use {
            compose.onNodeWithText("휴대폰 연결 필요").assertExists()
            compose.onNodeWithText("시험 서버 연결 확인").performScrollTo().performClick()
            // The connection check is asynchronous. Only its flag in the store shows that it has
            // finished.
            waitFor { inStore { it.get("connected") } == "true" }
            compose.onNodeWithText("GPS 공유 켜기 · 관제 연결 확인").performScrollTo().performClick()
            // The SHARE intent is only recorded. The service is built and started from it by hand,
            // with startId 1.
            val share = shadowOf(app).nextStartedService
            assertEquals("SHARE", share.action)
            val service = Robolectric.buildService(PilotService::class.java, share).create().startCommand(0, 1)
            feed(fix(37.5665, 126.978))
            PilotStore(app).use { store ->
                assertEquals(37.5665, JSONObject(store.get("sharing_fix")!!).getDouble("latitude"), 0.0)
            }
            // The service sends the sharing events; the server's receipt comes back.
            waitFor { inStore { it.sharingPending() == 0 && it.get("sharing_receipt") != null } }
            waitForText("출고 전 위치 공유 중")
            // Out of reach, the next shared fix stays unsent, and the card counts it.
            server.setReachable(false)
            feed(fix(37.5666, 126.9781, System.currentTimeMillis() + 1_000))
            waitForText("GPS 측정과 서버 수신을 모두 확인했습니다. · 미전송 1건")

            // The screen polls every 2 s and then offers to stop.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("위치 공유 즉시 중지").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("위치 공유 즉시 중지").performScrollTo().performClick()
            val stop = shadowOf(app).nextStartedService
            assertEquals("STOP", stop.action)
            // The same service instance receives STOP as its second command.
            service.withIntent(stop).startCommand(0, 2)
            assertFalse(PilotService.running)
            // The store records sharing as off, so the state does not depend on the service object
            // alone.
            PilotStore(app).use { store -> assertEquals("false", store.get("sharing_enabled")) }
            service.destroy()
        }
    }

    @Test
    fun aDispatchQrStartsARunWhoseVisitIsVerifiedAndWhoseFinishedTrackExportsAsGpx() {
        val server = startServer()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The stored route plan supplies the origin and destination that the fixes below are
        // placed at.
        storeRoutePlanToCityHall()
        ActivityScenario.launch<PilotActivity>(pilot).use { screen ->
            compose.onNodeWithText("시험 서버 연결 확인").performScrollTo().performClick()
            waitFor { inStore { it.get("connected") } == "true" }
            feed(fix(37.5547, 126.9707)) // at the origin, 서울역

            // The origin's terminal opens the dispatch link and shows its QR; the phone scans it.
            compose.onNodeWithText("출발지 QR 단말기 연결").performScrollTo().performClick()
            // The share link's token lets the server render the QR that the origin's terminal
            // would show.
            val dispatchQr = server.pilotTerminalQr(sharedTerminalToken())
            compose.onNodeWithText("출고 QR 스캔 · 30개 확인").performScrollTo().performClick()
            scanned(screen, dispatchQr)
            waitForText("30개를 출고할까요?")
            compose.onNodeWithText("취소").assertExists()
            compose.onNodeWithText("30개 출고 확정").performClick()
            // The run becomes ACTIVE in the store only after the dispatch is confirmed, and only
            // then is the START service intent issued.
            waitFor { inStore { it.run()?.optString("status") } == "ACTIVE" }
            var start: Intent? = null
            // The start may be recorded after the status changes, so the wait repeats until an
            // intent appears.
            waitFor { shadowOf(app).nextStartedService?.also { start = it } != null }
            assertEquals("START", start!!.action)
            val service = Robolectric.buildService(PilotService::class.java, start).create().startCommand(0, 1)
            waitForText("출고가 반영되었습니다")
            compose.onNodeWithText("확인").performClick()

            // The run's route on the map, loading under the renderer stand-in; enlarged with its controls, closed keeping the run.
            compose.onNodeWithText("예정 경로 1.5km", substring = true).performScrollTo().assertExists()
            compose.onNodeWithText("지도를 눌러 크게 보기 · 이동 / 확대").performScrollTo().performClick()
            listOf("＋", "−", "전체 경로").forEach { compose.onNodeWithText(it).assertExists() }
            // While enlarged, both maps are still loading, so the loading text appears exactly
            // twice.
            compose.onAllNodesWithText("지도를 불러오고 있습니다").assertCountEquals(2)
            compose.onNodeWithText("닫기 · 운행은 유지").performClick()
            compose.onNodeWithText("전체 경로").assertDoesNotExist()
            // Closing the enlarged map must leave the run ACTIVE.
            assertEquals("ACTIVE", inStore { it.run()!!.getString("status") })

            // At the destination, out of reach: the fix waits with the card's notice while GPS is off, and
            // goes out from its button once the server is back; then GPS goes on for the destination's QR.
            server.setReachable(false)
            feed(fix(37.5665, 126.9780, System.currentTimeMillis() + 1_000))
            waitForText("위치 공유 즉시 중지")
            compose.onNodeWithText("위치 공유 즉시 중지").performScrollTo().performClick()
            // The stop intent is handed to the same service as its second command.
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            // Matches the waiting notice only where it sits beside the paused-recording label, so
            // a similar notice on another card does not satisfy it.
            val serviceNotice = hasText("서버 연결을 기다리고 있습니다", substring = true) and hasAnySibling(hasText("위치 기록 일시 중지"))
            waitFor { compose.onAllNodes(serviceNotice).fetchSemanticsNodes().isNotEmpty() }
            server.setReachable(true)
            compose.onNodeWithText("GPS를 켜지 않고 남은 기록 전송").performScrollTo().performClick()
            // Two fixes are in the history and none is pending, so the held destination fix went
            // out while GPS stayed off.
            waitFor { inStore { it.historyCount() == 2 && it.pendingCount() == 0 } }
            waitFor { compose.onAllNodes(serviceNotice).fetchSemanticsNodes().isEmpty() }
            // The same resume button is asserted in
            // anActiveRunGuidesAlongItsPlannedRouteAndOffersTheVisitScan. Its intent becomes the
            // service's third command.
            compose.onNodeWithText("\uc6d0\ub798 \uc6b4\ud589 GPS \uacc4\uc18d\ud558\uae30").performScrollTo().performClick()
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 3)
            // When no terminal is on site, a link sent through the help dialog yields the visit QR
            // in the same way the dispatch QR was obtained.
            compose.onNodeWithText("현장에 QR 단말기가 없나요?").performScrollTo().performClick()
            compose.onNodeWithText("단말기 연결 안내 열기").performScrollTo().performClick()
            waitForText("PC 또는 단말기에 링크 보내기")
            compose.onNodeWithText("PC 또는 단말기에 링크 보내기").performClick()
            val visitQr = server.pilotTerminalQr(sharedTerminalToken())
            compose.onNodeWithText("닫기").performClick()
            compose.onNodeWithText("목적지 QR 스캔").performScrollTo().performClick()
            scanned(screen, visitQr)
            waitForText("이 경유지에 도착했나요?")
            compose.onNodeWithText("30개 인계 확인").performClick()
            waitForText("30개 인계 완료")
            // After the handover the run is FINISHING, not yet COMPLETE, until the next fix ends
            // the recording.
            assertEquals("FINISHING", inStore { it.run()!!.getString("status") })
            compose.onNodeWithText("확인").performClick()

            // The next fix ends the recording; the last fixes go out and the server closes the run.
            feed(fix(37.5666, 126.9781, System.currentTimeMillis() + 2_000))
            waitFor { inStore { it.run()?.optString("status") } == "COMPLETE" }
            // The service stops itself once the run completes, without being sent a STOP.
            assertFalse(PilotService.running)
            service.destroy()

            val gpx = ByteArrayOutputStream()
            val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Apilot.gpx")
            // Writes to this document URI go into the gpx buffer, so the file can be inspected.
            shadowOf(app.contentResolver).registerOutputStream(document, gpx)
            val export = "\uc644\ub8cc\ud55c \uc6b4\ud589 GPS \ub0b4\ubcf4\ub0b4\uae30 \u00b7 GPX"
            waitForText(export)
            compose.onNodeWithText(export).performScrollTo().performClick()
            screen.onActivity {
                // Answers the document picker the export opened with the registered URI.
                val request = shadowOf(it).nextStartedActivityForResult.intent
                shadowOf(it).receiveResult(request, Activity.RESULT_OK, Intent().setData(document))
            }
            waitForText("실제 GPS 원본 3건을 GPX로 저장했습니다")
            // One track point is expected for each of the three fixes fed during this test.
            assertEquals(3, Regex("<trkpt ").findAll(gpx.toString(Charsets.UTF_8.name())).count())

            // The server's run history lists the finished run, and its detail names the visit; back to the list, then closed.
            compose.onNodeWithText("배송 기록과 GPS 파일 확인").performScrollTo().performClick()
            compose.onNodeWithText("이전 운행 기록 · 시간·인계 내역 보기").performScrollTo().performClick()
            // Waits until the run history has loaded from the server before clicking the finished
            // run.
            waitForText("서울역 · 완료")
            compose.onNodeWithText("실제 운행 히스토리").assertExists()
            compose.onNodeWithText("서울역 · 완료", substring = true).performClick()
            compose.onNodeWithText("운행 기록 상세").assertExists()
            compose.onNodeWithText("방문 1 · 시청").assertExists()
            compose.onNodeWithText("목록으로").performClick()
            compose.onNodeWithText("운행 기록 상세").assertDoesNotExist()
            compose.onNodeWithText("닫기").performClick()
            compose.onNodeWithText("실제 운행 히스토리").assertDoesNotExist()
        }
    }

    @Test
    fun sharedFixesLeftUnsentAreSentAgainWithoutGpsAndTheWaitingNoticeGoes() {
        val first = startServer()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        ActivityScenario.launch<PilotActivity>(pilot).use {
            compose.onNodeWithText("GPS 공유 켜기 · 관제 연결 확인").performScrollTo().performClick()
            // The service starts with startId 1 while the server is still up.
            val service = Robolectric.buildService(PilotService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
            // The server is gone: the service's send fails, and the pilot card shows its notice.
            first.close()
            feed(fix(37.5665, 126.978))
            val serviceNotice = hasText("서버 연결을 기다리고 있습니다", substring = true) and hasAnySibling(hasText("휴대폰 연결 필요"))
            waitFor { compose.onAllNodes(serviceNotice).fetchSemanticsNodes().isNotEmpty() }
            // The service is destroyed without a STOP, and the shared fixes stay queued in the
            // store.
            service.destroy() // the system ends the service; the shared fixes stay queued

            // The new server is assigned to the field so that tearDown closes it. The first server
            // is already closed.
            server = TrackingStub.start().also { back -> assertTrue(back.namedHostsServed()) } // the keystore stays
            waitForText("이전 시도 위치 다시 전송")
            compose.onNodeWithText("이전 시도 위치 다시 전송").performScrollTo().performClick()
            // Resending from the button empties the queue with no service running.
            waitFor { inStore { it.sharingPending() == 0 } }
            waitFor { compose.onAllNodes(serviceNotice).fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun anActiveRunGuidesAlongItsPlannedRouteAndOffersTheVisitScan() {
        // The run is started 5 s in the past and given a walking plan directly, with no server or
        // dispatch involved.
        PilotStore(app).use { store ->
            store.beginPilotRun(System.currentTimeMillis() - 5_000)
            store.put("active_route_plan", pilotWalkingPlan().toString())
        }
        ActivityScenario.launch<PilotActivity>(pilot).use {
            compose.onNodeWithText("예정 보행 경로를 따라 이동하세요").assertExists()
            compose.onNodeWithText("남은 거리 1.1km", substring = true).assertExists()
            compose.onNodeWithText("목적지에 도착하셨나요?").performScrollTo().assertExists()
            // The service is not running, so the run's GPS waits to be resumed.
            compose.onNodeWithText("\uc6d0\ub798 \uc6b4\ud589 GPS \uacc4\uc18d\ud558\uae30").performScrollTo().assertExists()
        }
    }

    @Test
    fun aRouteChosenInThePlannerPreparesTheDispatch() {
        ActivityScenario.launch<PilotActivity>(pilot).use { screen ->
            compose.onNodeWithText("\ucd9c\ubc1c\uc9c0\u00b7\ub3c4\ucc29\uc9c0\uc640 \uacbd\ub85c \uc120\ud0dd").performScrollTo().performClick()
            lateinit var request: Intent
            screen.onActivity { request = shadowOf(it).nextStartedActivityForResult.intent }
            ActivityScenario.launchActivityForResult<PilotPlannerActivity>(request).use { planner ->
                planner.onActivity { activity ->
                    val page = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as WebView
                    assertEquals("https://route-planner.example/plan/", shadowOf(page).lastLoadedUrl)
                    // What the planner page calls: PilotBridge.choose(JSON.stringify(plan)).
                    val bridge = shadowOf(page).getJavascriptInterface("PilotBridge")
                    // The interface is called reflectively with accessibility forced on, the same
                    // way the page's script would call it.
                    bridge.javaClass.getMethod("choose", String::class.java).apply { isAccessible = true }
                        .invoke(bridge, pilotRoutePlan(pilotPlace("시청", 126.9780, 37.5665)).toString())
                }
                // Idling lets the planner finish handling the choice on the main thread and set
                // its result.
                shadowOf(Looper.getMainLooper()).idle()
                // The planner's result code and data are handed back to the screen as the answer
                // to its request.
                screen.onActivity { shadowOf(it).receiveResult(request, planner.result.resultCode, planner.result.resultData) }
            }
            compose.onNodeWithText("서울역 → 시청").performScrollTo().assertExists()
            PilotStore(app).use { store ->
                assertEquals(75, JSONObject(store.get("pending_route_plan")!!).getJSONObject("origin").getInt("radius_m"))
            }
        }
    }

    @Test
    fun aScannedCodeThatIsNoPilotQrIsRefusedWithItsMessage() {
        // The store is marked connected without starting a server.
        PilotStore(app).use { it.put("connected", "true") }
        ActivityScenario.launch<PilotActivity>(pilot).use { screen ->
            compose.onNodeWithText("목적지 QR 스캔").performScrollTo().performClick()
            lateinit var request: Intent
            screen.onActivity { request = shadowOf(it).nextStartedActivityForResult.intent }
            assertEquals(QrScannerActivity::class.java.name, request.component?.className)
            // The scanner is asked to scan for the pilot demo purpose.
            assertEquals("PILOT_DEMO", request.getStringExtra("scan_purpose"))

            // The scanner reads a parcel label's QR and hands it back.
            ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            ActivityScenario.launchActivityForResult<QrScannerActivity>(request).use { scanner ->
                val frame = qrPreviewFrame("https://parcel.example/label/4411")
                // The same preview frame is delivered twice.
                scanner.onActivity { repeat(2) { _ -> shadowOf(it.camera!!).invokePreviewCallback(frame) } }
                screen.onActivity { shadowOf(it).receiveResult(request, scanner.result.resultCode, scanner.result.resultData) }
            }
            // The camera info is cleared once the scan is over.
            ShadowCamera.clearCameraInfo()
            compose.onNodeWithText("이 앱의 목적지 QR 또는 인식 시험 QR을 찍어 주세요", substring = true).performScrollTo().assertExists()
        }
    }

    @Test
    fun aQrTestPageCodePassesThePracticeScanAndIsRefusedForTheDispatch() {
        val server = startServer()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        storeRoutePlanToCityHall()
        inStore { it.put("connected", "true") }
        ActivityScenario.launch<PilotActivity>(pilot).use { screen ->
            compose.onNodeWithText("목적지 QR 스캔").performScrollTo().performClick()
            scanned(screen, server.pilotDemoQr())
            waitForText("QR 인식 시험 성공")
            compose.onNodeWithText("확인").performClick()

            compose.onNodeWithText("출고 QR 스캔 · 30개 확인").performScrollTo().performClick()
            scanned(screen, server.pilotDemoQr())
            waitForText("출발지 단말기의 출고 QR을 찍어 주세요")
            // The refused dispatch leaves no run in the store.
            assertEquals(null, inStore { it.run() })
        }
    }

    /**
     * Publishes release 33 of this app on the release host stand-in. Robolectric reads no signing certificates
     * from an archive, so the test gives the platform's reading of the downloaded file: signed by [signer],
     * while this install is signed by "this app's key".
     */
    private fun publishUpdateSignedBy(signer: String) {
        // These bytes are the downloaded file, and their digest names it in the cache.
        val apk = "release 33 of this app".toByteArray()
        startServer().publishPilotRelease(app.packageName, "0.4.3-outdoor-v20", 33, apk, listOf("GPS 기록 개선"))
        fun signedBy(key: String) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(key.toByteArray()))) }
        val packages = shadowOf(app.packageManager)
        // The installed package reports "this app's key" as its signer, which the archive's signer
        // is compared against.
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedBy("this app's key")
        // The digest is written in lowercase hex with two digits per byte, for example byte 0x0a
        // becomes "0a".
        val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        val archive = PackageInfo().apply { packageName = app.packageName; longVersionCode = 33; signingInfo = signedBy(signer) }
        // The download is checked as it arrives (.part) and again before the install (.apk).
        for (name in listOf("33-$sha256.part", "33-$sha256.apk")) {
            // The same archive info is registered for both file names under pilot-updates in the
            // cache directory, so both checks read the chosen signer.
            packages.setPackageArchiveInfo(File(app.cacheDir, "pilot-updates/$name").absolutePath, archive)
        }
    }

    @Test
    fun anUpdateSignedByAnotherKeyIsDownloadedAndRefused() {
        publishUpdateSignedBy("another key")
        ActivityScenario.launch(PilotUpdateActivity::class.java).use {
            waitForText("설치할 수 있는 새 버전이 있습니다.")
            compose.onNodeWithText("업데이트 다운로드").performScrollTo().performClick()
            waitForText("설치된 앱과 서명이 다릅니다")
            compose.onNodeWithText("Android 설치 화면 열기").assertDoesNotExist()
        }
    }

    @Test
    fun aVerifiedUpdateIsHandedToTheSystemInstallerOnceInstallsAreAllowed() {
        publishUpdateSignedBy("this app's key")
        ActivityScenario.launch(PilotUpdateActivity::class.java).use {
            waitForText("설치할 수 있는 새 버전이 있습니다.")
            compose.onNodeWithText("업데이트 다운로드").performScrollTo().performClick()
            waitForText("다운로드가 완료되었습니다")
            compose.onNodeWithText("Android 설치 화면 열기").performScrollTo().performClick()
            // Until package installs are allowed, the install button opens the unknown-sources
            // settings instead of the installer.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            compose.onNodeWithText("Android 설치 화면 열기").performScrollTo().performClick()
            var installer: Intent? = null
            waitFor { shadowOf(app).nextStartedActivity?.also { installer = it } != null }
            assertEquals(Intent.ACTION_VIEW, installer!!.action)
            assertEquals("application/vnd.android.package-archive", installer!!.type)
            // The installer gets the package through a content URI whose authority is the package
            // name plus ".pilot.updates".
            assertEquals("${app.packageName}.pilot.updates", installer!!.data!!.authority)
        }
    }

    @Test
    fun thePracticeRunInvitesOnceCorrectsAMistakeAndResumesAtItsStepAfterARestart() {
        ActivityScenario.launch<PilotActivity>(pilot).use {
            // The first open invites: the practice is open.
            compose.onNodeWithText("B → A로 선택").performScrollTo().performClick()
            compose.onNodeWithText("이번에는 A에서 30개를", substring = true).assertExists()
            compose.onNodeWithText("A → B 왕복 선택").performScrollTo().performClick()
            compose.onNodeWithText("위치 공유 켜기").assertExists()
        }
        ActivityScenario.launch<PilotActivity>(pilot).use {
            // Invited once, so it starts closed; opened, it goes on at its step.
            compose.onNodeWithText("연습 · 출고부터 빈손 복귀까지").performScrollTo().performClick()
            compose.onNodeWithText("위치 공유 켜기").performScrollTo().assertExists()
        }
    }
}
