// Start run (stubs/, not app code): starts the app as its host does here, under Robolectric, with the
// server stand-in (stubs/server) running in-process and the device keystore stand-in installed. It opens
// MainActivity, chooses the delivery role, has the stand-in's operator approve the phone, saves the
// settings, starts a delivery and feeds GPS fixes as Robolectric's location manager delivers them,
// printing what the screen shows at each step and saving it to target/start-run/*.png.
// Run: mvn test -Dtest=CarrierStartRun -Dsurefire.failIfNoSpecifiedTests=false
package stubs.startrun

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dorvonor.carrier.MainActivity
import com.dorvonor.carrier.stub.TrackingStub
import com.dorvonor.carrier.tracking.TrackingForegroundService
import com.dorvonor.carrier.tracking.TrackingRuntime
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarrierStartRun {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var activity: MainActivity

    private fun settle(until: () -> Boolean = { true }) {
        val deadline = System.currentTimeMillis() + 20_000
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.waitForIdle()
            Thread.sleep(20)
        } while (!until() && System.currentTimeMillis() < deadline)
    }

    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun screen(step: String) {
        val texts = compose.onAllNodes(SemanticsMatcher("any") { true }).fetchSemanticsNodes()
            .mapNotNull { node -> node.config.getOrElseNullable(SemanticsProperties.Text) { null }?.joinToString() }
        println("[$step] " + texts.joinToString(" | "))
        // The topmost window: an open dialog's (the practice lesson's), else the activity's.
        val view = (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window ?: activity.window).decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        File("target/start-run").mkdirs()
        File("target/start-run/$step.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun tap(text: String) {
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(text))
        compose.onNode(hasText(text)).performClick()
        settle()
    }

    private fun type(label: String, value: String) {
        val field = hasSetTextAction() and hasText(label)
        compose.onNode(hasScrollAction()).performScrollToNode(field)
        compose.onNode(field).performTextReplacement(value)
    }

    @Test
    fun run() {
        AndroidKeyStoreStandIn.install()
        TrackingStub.start().use { server ->
            println("server stand-in: ${server.baseUrl()}")
            ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
            settle { shows("배송용 단말로 설정") }
            screen("1-role-choice")
            tap("배송용 단말로 설정")
            settle { shows("배송 따라 하기") }
            screen("2-guide")
            compose.onNode(hasText("종료")).performClick()
            settle { shows("단말 승인") }
            type("서버 주소", server.baseUrl())
            tap("이 휴대폰 다시 승인 요청")
            settle { server.pendingEnrollmentRequests().isNotEmpty() }
            server.approveEnrollment(server.pendingEnrollmentRequests().single())
            settle {
                compose.mainClock.advanceTimeBy(3_100)
                shows("이 휴대폰은 승인되었습니다.")
            }
            screen("3-approved")
            type("도착지 이름", "A 창고")
            type("위도", "37.5")
            type("경도", "127.0")
            type("물품 설명", "상자 3개")
            tap("서버·도착지·물품 설정 저장")
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            tap("배송 시작 · 위치 공유")
            // On a device, starting the service makes the system create it and call
            // onStartCommand, but Robolectric only records the start intent, so this run takes
            // that recorded intent and drives the service's create and startCommand itself, with
            // start id 1.
            val service = Robolectric.buildService(TrackingForegroundService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            settle { TrackingRuntime.state.value.statusMessage.startsWith("추적 중") }
            val locations = shadowOf(app.getSystemService(LocationManager::class.java))
            for (step in 1..3) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
                locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 37.49 + step * 0.002
                    longitude = 127.0
                    accuracy = 5f
                    time = System.currentTimeMillis()
                    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
                })
                settle { TrackingRuntime.state.value.lastRawLocation?.latitude == 37.49 + step * 0.002 }
            }
            tap("동기화 다시 시도")
            // Tapping the retry button again only records a start intent under Robolectric, so
            // that intent is handed to the same service instance as a second start, with start id
            // 2, much as a device delivers a repeat start to a running service.
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            settle { TrackingRuntime.state.value.queuedLocationCount == 0 }
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("배송"))
            settle()
            screen("4-tracking")
            service.destroy()
        }
    }
}
