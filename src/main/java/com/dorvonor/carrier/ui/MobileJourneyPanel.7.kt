/*
 * Renders a Compose panel for the return-journey flow. It always shows a status-refresh button.
 * When no return read is held, it offers mode selection and plan saving; when one is held, it
 * offers cancel, confirm, end-trip and GPS-start controls. Each action that opens system UI (the
 * location permission dialog or the QR scanner) first takes an admission from
 * CustodyUpdateAdmission.tryEnterWork and keeps it in qrAdmission until the matching result
 * callback, a launch failure or disposal closes it. A LaunchedEffect tells the caller whether the
 * panel holds pending or in-flight state.
 */
package com.dorvonor.carrier.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dorvonor.carrier.QrScannerActivity
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileCustodyResponse
import com.dorvonor.carrier.data.MobileJourneyEntry
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileJourneyMode
import com.dorvonor.carrier.data.MobileJourneyPlanDraft
import com.dorvonor.carrier.data.MobileJourneyResponse
import com.dorvonor.carrier.data.MobileReturnCancelDraft
import com.dorvonor.carrier.data.MobileReturnCommandDraft
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.data.MobileReturnSession
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.update.CustodyUpdateAdmission

/**
 * Public entry point that forwards every argument to MobileJourneyContent unchanged, adding zero
 * top padding and passing null for both the live group flow and the end lease.
 */
@Composable
fun MobileJourneyMainPanel(
    config: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    runtime: MobileJourneyRuntime,
    journeyJournal: MobileJourneyJournal,
    custodyJournal: MobileCustodyJournal,
    api: MobileCustodyApi,
    updatePreflightOpen: Boolean,
    account: MobileAccount,
    onDirtyChange: (Boolean) -> Unit,
    onTxChanged: (String, String, MobileCustodyResponse) -> Unit,
) {
    MobileJourneyContent(
        config,
        scope,
        identity,
        runtime,
        journeyJournal,
        custodyJournal,
        api,
        updatePreflightOpen,
        account,
        0.dp,
        null,
        null,
        onDirtyChange,
        onTxChanged,
    )
}

@Composable
private fun MobileJourneyContent(
    config: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    runtime: MobileJourneyRuntime,
    journeyJournal: MobileJourneyJournal,
    custodyJournal: MobileCustodyJournal,
    api: MobileCustodyApi,
    updatePreflightOpen: Boolean,
    account: MobileAccount,
    top: Dp,
    flow: MobileLiveGroupFlow?,
    endLease: UShiftEndLease?,
    onDirtyChange: (Boolean) -> Unit,
    onTxChanged: (String, String, MobileCustodyResponse) -> Unit,
) {
    // Read from the account on every recomposition.
    val code = account.driverCode
    var entry by remember { mutableStateOf<MobileJourneyEntry?>(null) }
    var extension by remember { mutableStateOf(false) }
    var mode by remember { mutableStateOf(MobileJourneyMode.ONE_WAY) }
    var planDraft by remember { mutableStateOf<MobileJourneyPlanDraft?>(null) }
    var response by remember { mutableStateOf<MobileJourneyResponse?>(null) }
    var shipment by remember { mutableStateOf<MobileShipment?>(null) }
    var read by remember { mutableStateOf<MobileReturnRead?>(null) }
    var session by remember { mutableStateOf<MobileReturnSession?>(null) }
    var commandDraft by remember { mutableStateOf<MobileReturnCommandDraft?>(null) }
    var cancelDraft by remember { mutableStateOf<MobileReturnCancelDraft?>(null) }
    // Counts toward the dirty flag reported to the caller, together with entry, commandDraft and
    // cancelDraft.
    var prove by remember { mutableStateOf<MobileReturnProve?>(null) }
    var origin by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var permissionGranted by remember { mutableStateOf(false) }
    // Set only by requestGps just before the permission dialog opens, and consumed once by the
    // permission result callback.
    var pendingPermissionAction by remember { mutableStateOf<JourneyPermissionAction?>(null) }
    // Shared by the permission and scanner flows, so at most one admission is tracked at a time.
    var qrAdmission by remember { mutableStateOf<AutoCloseable?>(null) }
    val holder = LocalView.current
    val owner = LocalLifecycleOwner.current
    // Remembered without keys, so it is built once from the view present on first composition and
    // bound to the lifecycle owner in the effect below.
    val lease = remember { JourneyScreenLease(holder) }
    val context = LocalContext.current
    // Keyed on view and lifecycle owner, so it rebinds when either changes. On dispose it releases
    // the hold, drops any pending permission action and closes an admission still open, so that
    // admission does not outlive the panel.
    DisposableEffect(holder, owner) {
        lease.bind(owner)
        onDispose {
            lease.releaseHold()
            pendingPermissionAction = null
            qrAdmission?.close()
            qrAdmission = null
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { granted ->
        val action = pendingPermissionAction
        pendingPermissionAction = null
        qrAdmission?.close()
        qrAdmission = null
        // Continues only if the panel is visible, an action was recorded, and fine location is
        // both granted in the result and confirmed by hasFinePermission. For example, a result of
        // fine=false, coarse=true counts as a denial and only sets the message.
        if (!lease.visible || action == null ||
            granted[Manifest.permission.ACCESS_FINE_LOCATION] != true || !hasFinePermission(context)
        ) {
            // When the panel is no longer visible, the callback returns without touching the
            // message.
            if (lease.visible) {
                message = "정확한 위치 권한을 허용해야 복귀 GPS를 시작할 수 있습니다. 운행은 자동 시작하지 않았습니다."
            }
            return@rememberLauncherForActivityResult
        }
        // START goes to beginReturn; any other action goes to resumeGps.
        if (action == JourneyPermissionAction.START) {
            beginReturn()
        } else {
            resumeGps()
        }
    }

    // Keeps an update admission open while the system permission dialog is shown.
    fun requestGps(action: JourneyPermissionAction) {
        // Does nothing while the update preflight is open: no message and no dialog.
        if (updatePreflightOpen) return
        // When fine location is already held, no admission is taken and no dialog is shown; the
        // action runs directly.
        if (hasFinePermission(context)) {
            if (action == JourneyPermissionAction.START) {
                beginReturn()
                return
            }
            resumeGps()
            return
        }
        val admission = CustodyUpdateAdmission.tryEnterWork()
        // A null admission means update installation is being prepared, so the user is told to
        // finish or cancel it first.
        if (admission == null) {
            message = "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
            return
        }
        // qrAdmission holds the admission for both the permission and scanner flows. Whichever
        // result callback runs closes it.
        qrAdmission = admission
        pendingPermissionAction = action
        try {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ),
            )
        } catch (e: Exception) {
            pendingPermissionAction = null
            qrAdmission = null
            admission.close()
            message = "위치 권한 화면을 열지 못했습니다. 다시 시도해 주세요."
        }
    }

    val scanner = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val action = session
        qrAdmission?.close()
        qrAdmission = null
        session = null
        // A cancelled or failed scan, or a missing target, ends the flow. The message is shown
        // only while the panel is visible.
        if (!lease.visible || result.resultCode != Activity.RESULT_OK || action == null) {
            if (lease.visible) message = "QR 촬영을 취소했습니다. 인증이나 운행 종료는 처리하지 않았습니다."
            return@rememberLauncherForActivityResult
        }
        // The scanner returns its text under the "qr_value" extra. A missing or blank value shows
        // a retry message instead of calling scanAction.
        val value = result.data?.getStringExtra("qr_value")
        if (value.isNullOrBlank()) message = "QR을 읽지 못했습니다. 출발지 A 단말기의 최신 QR을 다시 촬영해 주세요."
        else work { scanAction(action, value) }
    }

    // Keeps an update admission open while the QR scanner is shown.
    fun scanOrigin(target: MobileReturnSession) {
        // Like requestGps, this is skipped while the update preflight is open and refused when no
        // admission is available.
        if (updatePreflightOpen) return
        val admission = CustodyUpdateAdmission.tryEnterWork()
        if (admission == null) {
            message = "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
            return
        }
        qrAdmission = admission
        session = target
        try {
            // The "scan_purpose" extra set to "STATION" is passed to QrScannerActivity with the
            // intent.
            val intent = Intent(context, QrScannerActivity::class.java).putExtra("scan_purpose", "STATION")
            scanner.launch(intent)
        } catch (e: Exception) {
            session = null
            qrAdmission = null
            admission.close()
            message = "카메라를 열지 못했습니다. 카메라 권한을 확인해 주세요."
        }
    }

    // Re-runs whenever visibility, busy or one of the tracked drafts changes. For example, a
    // cancelled scan sets the message while visible, so dirty becomes true even with no drafts.
    // planDraft and session are not part of this check.
    LaunchedEffect(lease.visible, busy, entry, commandDraft, cancelDraft, prove, message) {
        onDirtyChange(lease.visible && (busy || entry != null || commandDraft != null || cancelDraft != null || prove != null || message.isNotBlank()))
    }
    // Top padding comes from the top parameter, which is 0.dp when the panel is entered through
    // MobileJourneyMainPanel.
    Column(modifier = Modifier.fillMaxWidth().padding(top = top)) {
        Button(onClick = { work { refreshAction() } }, enabled = !busy) {
            Text("복귀 상태 확인")
        }
        // Copies read into a local so the branch below works on one stable value.
        val active = read
        if (active == null) {
            Row {
                // One outlined button per mode; the selected mode is prefixed with a check mark.
                MobileJourneyMode.entries.forEach { option ->
                    OutlinedButton(onClick = { mode = option }, enabled = !busy) {
                        Text(
                            (if (mode == option) "✓ " else "") +
                                if (option == MobileJourneyMode.ONE_WAY) "편도" else "왕복",
                        )
                    }
                }
            }
            Button(onClick = { work { savePlanAction() } }, enabled = !busy) {
                // The label follows the currently selected mode.
                Text((if (mode == MobileJourneyMode.ROUND_TRIP) "왕복" else "편도") + " 계획 저장")
            }
            if (message.isNotBlank()) {
                // The polite live region lets accessibility services announce message changes
                // without interrupting speech.
                Text(message, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            }
        } else {
            val cancel = cancelDraft
            // The cancel button appears only while cancelDraft is set, and the captured draft is
            // what gets passed to cancelAction.
            if (cancel != null) {
                Button(onClick = { work { cancelAction(cancel) } }, enabled = !busy) {
                    Text("복귀 취소")
                }
            }
            val plan = planDraft
            val command = commandDraft
            // Confirm requires both a plan draft and a command draft.
            if (plan != null && command != null) {
                val reason = note.trim()
                // The note is trimmed first: "  late " becomes "late" and is passed as the reason,
                // while an all-space note becomes empty and calls commandAction without one.
                if (reason.isNotEmpty()) {
                    Button(onClick = { work { commandAction(plan, command, reason) } }, enabled = !busy) {
                        Text("확인")
                    }
                } else {
                    Button(onClick = { work { commandAction(plan, command) } }, enabled = !busy) {
                        Text("확인")
                    }
                }
            }
            // A fresh "complete" draft is built on each recomposition. Tapping the button stores
            // it in commandDraft, which marks the panel dirty and, when planDraft is also set,
            // shows the confirm button.
            val complete = MobileReturnCommandDraft(action = "complete")
            OutlinedButton(onClick = { commandDraft = complete }, enabled = !busy) {
                Text("운행 종료")
            }
            // Goes through the permission check and the admission step in requestGps before
            // anything starts.
            Button(onClick = { requestGps(JourneyPermissionAction.START) }, enabled = !busy) {
                Text("복귀 GPS 시작")
            }
            if (message.isNotBlank()) {
                Text(message, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite })
            }
        }
    }
}
