/*
 * Hosts the app's Compose screen and routes every user action either to saved preferences or to
 * the tracking foreground service, with each step first admitted by CustodyUpdateAdmission.
 * Start-up loads the saved configuration on the IO dispatcher; until it arrives `configuration`
 * stays null and a loading or error screen is shown. Once loaded, the stored device role picks
 * role selection, the delivery app or the station terminal. `trackingPreferences` is assigned
 * before `configuration` becomes non-null, so the role screens' callbacks can use it. Each
 * preference write reloads `configuration`, and that reload is what redraws the screen.
 */
package com.dorvonor.carrier

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.doOnPreDraw
import androidx.lifecycle.lifecycleScope

import com.dorvonor.carrier.data.FileBackedOfflineQueue
import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.data.TrackingPreferences
import com.dorvonor.carrier.domain.DeviceRole
import com.dorvonor.carrier.domain.StationTerminalEnrollment
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import com.dorvonor.carrier.performance.AppStartupTrace
import com.dorvonor.carrier.tracking.GpsSessionOwnership
import com.dorvonor.carrier.tracking.TrackingForegroundService
import com.dorvonor.carrier.tracking.TrackingRuntime
import com.dorvonor.carrier.ui.CarrierApp
import com.dorvonor.carrier.ui.CarrierTheme
import com.dorvonor.carrier.ui.DeviceRoleSelectionScreen
import com.dorvonor.carrier.ui.StationTerminalApp
import com.dorvonor.carrier.ui.UsageGuideDialog
import com.dorvonor.carrier.update.CustodyInstallSessions
import com.dorvonor.carrier.update.CustodyUpdateActivity
import com.dorvonor.carrier.update.CustodyUpdateAdmission

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Compose-observed fields below are written from the main thread and from the load coroutine's
 * main-thread continuation; writing any of them recomposes the content set in onCreate.
 */
class MainActivity : ComponentActivity() {
    /**
     * Plain field rather than state, so setting it inside SideEffect does not trigger another
     * composition.
     */
    private var firstCompositionLogged = false
    private lateinit var trackingPreferences: TrackingPreferences
    /**
     * Counts resumes and is passed to CarrierApp as a changing key; it starts at 0 and becomes 1
     * on the first onResume.
     */
    private var resumeEpoch by mutableIntStateOf(0)
    /**
     * Null selects the loading/error screen; a loaded value selects the role-specific screen.
     */
    private var configuration by mutableStateOf<SavedTrackingConfiguration?>(null)
    /**
     * Guards loadInitialConfiguration against overlapping loads and disables the retry button
     * while true.
     */
    private var configurationLoading by mutableStateOf(false)
    /**
     * Null while loading or after success; non-null switches the start-up screen from the progress
     * row to the error text and retry button.
     */
    private var configurationError by mutableStateOf<String?>(null)
    /**
     * Non-null shows UsageGuideDialog for that role.
     */
    private var guideRole by mutableStateOf<DeviceRole?>(null)

    /**
     * Order matters: the admission gate is initialized before the content is set, so load,
     * queue-count and button callbacks can call tryEnterWork.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartupTrace.mark(AppStartupTrace.Milestone.ACTIVITY_CREATE)
        super.onCreate(savedInstanceState)
        // Light appearance makes the system bar icons dark.
        WindowCompat.getInsetsController(window, window.decorView).let { controller ->
            controller.isAppearanceLightStatusBars = true
            controller.isAppearanceLightNavigationBars = true
        }
        CustodyUpdateAdmission.initialize(this)
        setContent {
            // SideEffect runs after every successful composition; the flag limits the startup mark
            // to the first one.
            SideEffect {
                if (!firstCompositionLogged) {
                    firstCompositionLogged = true
                    AppStartupTrace.mark(AppStartupTrace.Milestone.CONTENT_COMMITTED)
                }
            }
            // Copied into a local because a delegated state property cannot be smart-cast to
            // non-null.
            val loadedConfiguration = configuration
            if (loadedConfiguration == null) {
                CarrierTheme {
                    Surface(modifier = Modifier.fillMaxSize()) {
                        Column(
                            modifier = Modifier.fillMaxSize().statusBarsPadding().padding(28.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
                        ) {
                            Text("운반자 앱", style = MaterialTheme.typography.headlineSmall)
                            // With an error present, the error, a warning and retry are shown;
                            // otherwise the `run` branch shows the loading indicator.
                            configurationError?.let { error ->
                                Text(error, style = MaterialTheme.typography.bodyLarge)
                                Text(
                                    "앱 데이터를 지우지 마세요. 연결 설정과 기록을 초기화하지 않았습니다.",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                // Retry calls the same loader, which also returns early while a
                                // load is running or once a configuration exists.
                                Button(
                                    onClick = ::loadInitialConfiguration,
                                    enabled = !configurationLoading,
                                ) { Text("다시 로드") }
                                // The extra button appears only for that exact package name and
                                // only while CustodyInstallSessions reports a pending session.
                                if (
                                    packageName == "com.dorvonor.carrier.custodypreview" &&
                                    CustodyInstallSessions.hasPending(this@MainActivity)
                                ) {
                                    Button(
                                        onClick = {
                                            startActivity(
                                                Intent(this@MainActivity, CustodyUpdateActivity::class.java),
                                            )
                                        },
                                    ) { Text("업데이트 상태 확인") }
                                }
                            } ?: run {
                                // Merging descendants makes screen readers announce the spinner
                                // and text as one polite live region marked as indeterminate
                                // progress.
                                Surface(
                                    modifier = Modifier.semantics(mergeDescendants = true) {
                                        liveRegion = LiveRegionMode.Polite
                                        progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate
                                    },
                                    shape = MaterialTheme.shapes.medium,
                                    color = MaterialTheme.colorScheme.secondaryContainer,
                                ) {
                                    Row(
                                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    ) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(18.dp),
                                            strokeWidth = 2.dp,
                                        )
                                        Text(
                                            text = "저장된 설정을 불러오는 중입니다.",
                                            style = MaterialTheme.typography.bodyLarge,
                                        )
                                    }
                                }
                                Text(
                                    "기존 배송 기록을 그대로 유지합니다.",
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }
            } else {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    if ("fieldPilot" in setOf("mobileQa", "mainPerformanceQa")) {
                        Text(
                            "격리 mobileQa · 에뮬레이터 / 합성 위치\n실제 현장 GPS·실물 납품 증거 아님",
                            modifier = Modifier.statusBarsPadding().padding(10.dp),
                            color = Color(0xFFAA5900),
                        )
                    }
                    // A configuration with no stored role falls back to role selection; choosing
                    // one goes through selectRole.
                    when (loadedConfiguration.deviceRole) {
                        null -> DeviceRoleSelectionScreen(::selectRole)
                        DeviceRole.DELIVERY -> {
                            // Custody handoff and receive both use custodyIntent, differing only
                            // in `start` (false for handoff, true for receive), and are sent
                            // without the foreground flag.
                            CarrierApp(
                                resumeEpoch = resumeEpoch,
                                initialConfiguration = loadedConfiguration,
                                onCreate = ::startTracking,
                                onStartExisting = ::resumeTracking,
                                onStopTracking = ::stopTracking,
                                onUploadNow = ::uploadNow,
                                onCompleteDelivery = ::completeDelivery,
                                onStartCustodyHandoff = { run ->
                                    sendTrackingCommand(
                                        TrackingForegroundService.custodyIntent(
                                            context = this@MainActivity,
                                            run = run,
                                            start = false,
                                        ),
                                    )
                                },
                                onStartCustodyReceive = { run ->
                                    sendTrackingCommand(
                                        TrackingForegroundService.custodyIntent(
                                            context = this@MainActivity,
                                            run = run,
                                            start = true,
                                        ),
                                    )
                                },
                                onSaveConfiguration = { server, destination, cargo, stationDestination ->
                                    connectionWork {
                                        // Runs inside connectionWork, so the save is skipped with
                                        // a notice while a GPS session is owned.
                                        trackingPreferences.save(
                                            server,
                                            destination,
                                            cargo,
                                            stationDestination,
                                        )
                                    }
                                },
                                onSavePendingEnrollment = { pending ->
                                    settingsWork { trackingPreferences.savePendingDeviceEnrollment(pending) }
                                },
                                onClearPendingEnrollment = {
                                    settingsWork { trackingPreferences.clearPendingDeviceEnrollment() }
                                },
                                onSaveDeviceCredential = { serverUrl, credential ->
                                    connectionWork {
                                        // The reload right after saving the credential makes the
                                        // new credential visible through `configuration`.
                                        trackingPreferences.saveDeviceCredential(serverUrl, credential)
                                        configuration = trackingPreferences.load()
                                    }
                                },
                                onVerifiedArrivalProof = ::saveVerifiedStationProof,
                                onSwitchDeviceRole = ::resetRole,
                                onOpenDeviceSettings = { guideRole = DeviceRole.DELIVERY },
                                installSurfaceGeneration = "org-custody-presentation-20260922",
                            )
                        }
                        // The station terminal gets the same configuration object; its enrollment
                        // changes reload it through the methods below.
                        DeviceRole.STATION -> StationTerminalApp(
                            configuration = loadedConfiguration,
                            onSaveEnrollment = ::saveStationEnrollment,
                            onClearEnrollment = ::clearStationEnrollment,
                            onSwitchDeviceRole = ::resetRole,
                            onOpenDeviceSettings = { guideRole = DeviceRole.STATION },
                        )
                    }
                }
                // Dismissing clears guideRole even when settingsWork is refused; the guide then is
                // not marked seen and can reappear on the next load or role selection.
                guideRole?.let { role ->
                    UsageGuideDialog(role) {
                        settingsWork { trackingPreferences.markGuideSeen(role) }
                        guideRole = null
                    }
                }
            }
        }
        // Runs once before the first frame, so the fully-drawn report can happen while the loading
        // screen is still up.
        window.decorView.doOnPreDraw {
            AppStartupTrace.mark(AppStartupTrace.Milestone.FIRST_PRE_DRAW)
            reportFullyDrawn()
        }
        // Started after setContent so the loading screen is already composed when the load begins.
        loadInitialConfiguration()
        // If admission is refused, the queue count is simply not initialized here; a failure
        // reading the queue counts as 0.
        lifecycleScope.launch(Dispatchers.IO) {
            val session = CustodyUpdateAdmission.tryEnterWork() ?: return@launch
            try {
                TrackingRuntime.initializeQueueCount(
                    runCatching { FileBackedOfflineQueue(filesDir).count() }.getOrDefault(0),
                )
            } finally {
                // Released in finally so a throwing initializeQueueCount cannot leave the work
                // session open.
                session.close()
            }
        }
    }

    /**
     * Does nothing once a configuration exists or while a load is in flight, so repeated retry
     * taps start at most one load.
     */
    internal fun loadInitialConfiguration() {
        if (configuration != null || configurationLoading) return
        configurationLoading = true
        configurationError = null
        lifecycleScope.launch {
            // A refused admission becomes a visible error with retry rather than a silent failure.
            val work = CustodyUpdateAdmission.tryEnterWork()
            if (work == null) {
                configurationError =
                    "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
                configurationLoading = false
                return@launch
            }
            try {
                // The IO-dispatcher result is destructured into preferences, configuration and
                // guide role, then applied back on the main thread.
                val (preferences, loaded, guide) = withContext(Dispatchers.IO) { measureInitialConfiguration() }
                // Assigned before `configuration` so the role screens composed next never reach an
                // uninitialized lateinit.
                trackingPreferences = preferences
                guideRole = guide
                configuration = loaded
                AppStartupTrace.mark(AppStartupTrace.Milestone.SETTINGS_READY)
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                configurationError = "저장된 설정을 불러오지 못했습니다. 잠시 후 다시 시도해 주세요."
            } finally {
                // Both the loading flag and the work session are released on every path, including
                // cancellation.
                configurationLoading = false
                work.close()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each resume yields a new value, letting CarrierApp re-run work keyed on it.
        resumeEpoch += 1
    }

    /**
     * Start and resume pass foreground = true so the service is launched with
     * startForegroundService.
     */
    internal fun startTracking(run: TrackingRunConfig) {
        sendTrackingCommand(
            TrackingForegroundService.startIntent(
                context = this,
                run = run,
            ),
            foreground = true,
        )
    }

    /**
     * Stop, upload-now and complete-delivery are plain startService commands.
     */
    internal fun stopTracking() {
        sendTrackingCommand(TrackingForegroundService.stopIntent(this))
    }

    internal fun resumeTracking(run: TrackingRunConfig) {
        sendTrackingCommand(
            TrackingForegroundService.resumeIntent(
                context = this,
                run = run,
            ),
            foreground = true,
        )
    }

    internal fun uploadNow() {
        sendTrackingCommand(TrackingForegroundService.uploadNowIntent(this))
    }

    internal fun completeDelivery(arrivalProofId: String) {
        sendTrackingCommand(
            TrackingForegroundService.completeDeliveryIntent(this, arrivalProofId),
        )
    }

    /**
     * Each command needs a service-start reservation; without one it is dropped with a tracking
     * notice instead.
     */
    private fun sendTrackingCommand(
        intent: Intent,
        foreground: Boolean = false,
    ) {
        val admission = CustodyUpdateAdmission.reserveServiceStart()
        if (admission == null) {
            TrackingRuntime.trackingNotice(
                "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요.",
            )
            return
        }
        try {
            // The reservation id travels with the intent under this extra key.
            intent.putExtra(
                "custody_update_start_admission",
                admission.id,
            )
            // Typed as Any? because the two start calls return different types; only a null result
            // counts as not handed off.
            val handedOff: Any? = if (foreground) {
                ContextCompat.startForegroundService(this, intent)
            } else {
                startService(intent)
            }
            // A null result means no service took the intent, so the reservation is released here
            // instead of being left open.
            if (handedOff == null) admission.close()
        } catch (error: Exception) {
            // If starting the service throws, the reservation is released before the exception
            // propagates.
            admission.close()
            throw error
        }
    }

    /**
     * Runs the action synchronously on the calling thread inside a work session, closed in finally
     * even if the action throws; a refused admission posts a notice and skips the action.
     */
    private fun settingsWork(action: () -> Unit) {
        val work = CustodyUpdateAdmission.tryEnterWork()
        if (work == null) {
            TrackingRuntime.trackingNotice(
                "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요.",
            )
            return
        }
        try {
            action()
        } finally {
            work.close()
        }
    }

    /**
     * After saving the role, the reload switches the screen away from role selection, and the
     * guide is shown only if that role's guide was never marked seen.
     */
    internal fun selectRole(role: DeviceRole) {
        settingsWork {
            trackingPreferences.saveDeviceRole(role)
            configuration = trackingPreferences.load()
            guideRole = role.takeIf {
                !trackingPreferences.hasSeenGuide(it)
            }
        }
    }

    /**
     * Silently does nothing while a tracking session is active or GPS ownership is held, so the
     * role cannot be cleared mid-run.
     */
    internal fun resetRole() {
        settingsWork {
            if (
                TrackingRuntime.state.value.activeSession != null ||
                GpsSessionOwnership.state.value != null
            ) {
                return@settingsWork
            }
            // Clearing role and station, then reloading, yields a null deviceRole and so shows
            // role selection again.
            trackingPreferences.clearDeviceRoleAndStation()
            guideRole = null
            configuration = trackingPreferences.load()
        }
    }

    /**
     * Adds the GPS-ownership check inside the same work session used by settingsWork, so the check
     * and the write happen under one admission.
     */
    private fun connectionWork(action: () -> Unit) {
        settingsWork {
            if (GpsSessionOwnership.state.value != null) {
                TrackingRuntime.trackingNotice("운행의 위치 공유를 멈춘 뒤 연결 설정을 변경해 주세요.")
                return@settingsWork
            }
            action()
        }
    }

    /**
     * Each of these enrollment and proof writes reloads `configuration` so the station or delivery
     * screen recomposes with the stored result.
     */
    internal fun saveStationEnrollment(enrollment: StationTerminalEnrollment) {
        settingsWork {
            trackingPreferences.saveStationEnrollment(enrollment)
            configuration = trackingPreferences.load()
        }
    }

    internal fun clearStationEnrollment() {
        settingsWork {
            trackingPreferences.clearStationEnrollment()
            configuration = trackingPreferences.load()
        }
    }

    internal fun saveVerifiedStationProof(proof: VerifiedStationArrivalProof) {
        settingsWork {
            trackingPreferences.saveVerifiedStationProof(proof)
            configuration = trackingPreferences.load()
        }
    }
}
