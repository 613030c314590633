/*
 * Runs the journey part of a custody shipment screen. It lets the carrier save a one-way or
 * round-trip plan and, for a round trip, run the empty return to origin A: start it with GPS,
 * pause or resume GPS, scan A's QR to verify arrival, then finish. MobileJourneyContent keeps all
 * screen state in remembered MutableStates and passes them by reference to top-level handlers.
 * Each handler runs its step through work(), which holds an update admission token and refuses to
 * start while other work, a permission prompt or a scan is open. Saved results are read back from
 * MobileJourneyJournal through publishLocal, and a pending draft blocks new requests until its
 * original result is checked, cancelled or resent.
 */
package com.dorvonor.carrier.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dorvonor.carrier.QrScannerActivity
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileApiException
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileJourneyEntry
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileJourneyMode
import com.dorvonor.carrier.data.MobileJourneyPlanDraft
import com.dorvonor.carrier.data.MobileJourneyPlanReceipt
import com.dorvonor.carrier.data.MobileJourneyResponse
import com.dorvonor.carrier.data.MobileReturnAction
import com.dorvonor.carrier.data.MobileReturnCancelDraft
import com.dorvonor.carrier.data.MobileReturnCancelStatus
import com.dorvonor.carrier.data.MobileReturnCommandDraft
import com.dorvonor.carrier.data.MobileReturnCommandReceipt
import com.dorvonor.carrier.data.MobileReturnContext
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.data.MobileReturnSession
import com.dorvonor.carrier.data.MobileReturnStatus
import com.dorvonor.carrier.data.MobileReturnTrackingKey
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.domain.RouteCoordinate
import com.dorvonor.carrier.domain.RouteLoadState
import com.dorvonor.carrier.domain.RouteRuntimeState
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.tracking.GpsSessionOwnership
import com.dorvonor.carrier.tracking.ReturnTrackingForegroundService
import com.dorvonor.carrier.tracking.ReturnTrackingPhase
import com.dorvonor.carrier.tracking.ReturnTrackingRuntime
import com.dorvonor.carrier.update.CustodyUpdateAdmission
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Button and dialog labels stored as composable content lambdas. The RowScope ones fill button
 * content slots, and the plain ones at 105, 107 and 108 fill AlertDialog title or text slots,
 * which take no RowScope receiver.
 */
internal val stoppedTripSaveRestoreText: @Composable RowScope.() -> Unit = { Text("중단된 운행 기록 저장 복구") }
internal val reviewResultsAgainText: @Composable RowScope.() -> Unit = { Text("정리 결과 다시 확인") }
internal val originalRequestResultText: @Composable RowScope.() -> Unit = { Text("원래 요청의 결과 확인") }
internal val resendSameRequestText: @Composable RowScope.() -> Unit = { Text("보관된 같은 요청 다시 보내기") }

/**
 * Same words as unexecutedRequestReviewText. This copy is typed with RowScope so it can be passed
 * as a Button content slot.
 */
internal val unexecutedRequestCleanupText: @Composable RowScope.() -> Unit = { Text("미실행 요청 정리") }
/**
 * Label of the button that starts the empty return together with GPS sharing.
 */
internal val carrierStartSubtitle: @Composable RowScope.() -> Unit = { Text("빈손 복귀 시작 · GPS 공유") }
internal val gpsSharingRetryText: @Composable RowScope.() -> Unit = { Text("복귀 GPS 공유 재개") }
internal val gpsTrackingPauseText: @Composable RowScope.() -> Unit = { Text("GPS 잠시 멈추기") }
internal val issuedQrOverlayText: @Composable RowScope.() -> Unit = { Text("출발지 A의 QR 촬영") }
internal val returnRouteCheckText: @Composable RowScope.() -> Unit = { Text("복귀 운행 마치기") }
internal val serverConfirmDoneText: @Composable () -> Unit = { Text("서버 확인 완료") }
internal val confirmText: @Composable RowScope.() -> Unit = { Text("확인") }
/**
 * The dialog-title copy of the cleanup label, typed without RowScope so it fits AlertDialog's
 * title parameter.
 */
internal val unexecutedRequestReviewText: @Composable () -> Unit = { Text("미실행 요청 정리") }
/**
 * Body of the cleanup confirmation dialog. It tells the user that the server's execution of the
 * request is checked again: an executed request gets its receipt back, otherwise the request is
 * cancelled so a new one can be made. It also says this does not cancel the return trip or change
 * B's receipt and stock.
 */
internal val serverReexecutionNoticeText: @Composable () -> Unit = { Text("서버가 이 요청을 실행했는지 다시 확인합니다.\n\n이미 실행됐다면 원래 영수증을 복구합니다. 실행되지 않았다면 해당 요청을 취소 확정한 뒤 새 요청을 만들 수 있게 합니다.\n\n복귀 운행 자체를 취소하는 기능이 아니며, B의 인수와 재고는 바뀌지 않습니다.") }
internal val afterConfirmCleanupText: @Composable RowScope.() -> Unit = { Text("확인 후 정리") }
internal val goBackText: @Composable RowScope.() -> Unit = { Text("돌아가기") }

/**
 * The journey screen for one custody shipment: its one-way or round-trip plan and, for a round
 * trip, the empty return to origin A with its GPS. Keyed like MobileRoadPlanPanel, so a change of
 * server, shipment or actor starts from a fresh screen.
 */
@Composable
internal fun MobileJourneyPanel(
    server: ServerConfig,
    shipment: MobileShipment,
    account: MobileAccount,
    externalBusy: Boolean = false,
    onBusyChanged: (Boolean) -> Unit = {},
) = key(server, shipment.scope, account.identity, account.token, account.profile?.principalId) {
    // Every remember inside the content is scoped to this key, so a new server, shipment scope,
    // account identity, token or principal drops all held state. That includes drafts shown, the
    // loaded flag and the pendingLaunch marker, so none of it crosses into another shipment or
    // account.
    MobileJourneyContent(server, shipment, account, externalBusy, onBusyChanged)
}

/**
 * Composes the journey screen from remembered state and derived values, and wires every button to
 * a top-level handler that receives the states it may change. busy is derived fresh on each
 * recomposition from the working flag, an open permission prompt, an open scan, an open resend
 * dialog and the parent's externalBusy. It disables every action button, so only one step can be
 * started at a time. Launcher callbacks and the status-driven refresh effect read shipment and
 * externalBusy through updated-state holders, so callbacks registered earlier see current values.
 */
@Composable
private fun MobileJourneyContent(
    server: ServerConfig,
    shipment: MobileShipment,
    account: MobileAccount,
    externalBusy: Boolean,
    onBusyChanged: (Boolean) -> Unit,
) {
    val context = LocalContext.current
    val scope = shipment.scope
    val principal = account.profile?.principalId
    // Built only from the shipment scope. currentAccount later requires it to equal
    // account.identity, so a shipment opened under a different account fails before any request is
    // sent.
    val identity = CustodyDraftIdentity(
        serverOrigin = scope.serverOrigin,
        authorityId = scope.authorityId,
        organizationId = scope.organizationId,
        deviceId = scope.deviceId,
    )
    // These three are remembered without keys. They are rebuilt only because the enclosing key
    // changes with server and scope, and a new api then targets the new organization and device.
    val journal = remember { MobileJourneyJournal.encrypted(context.applicationContext) }
    val accounts = remember { MobileCustodyJournal.encrypted(context.applicationContext) }
    val api = remember { MobileCustodyApi(server, scope.organizationId, scope.deviceId) }
    val coroutine = rememberCoroutineScope()
    // Shared visibility flag handed to every handler. holdJourneyScreen sets it while composed,
    // and work and publishLocal check it before touching screen state after asynchronous work.
    val lease = remember { JourneyScreenLease() }
    // Holders read by launcher callbacks and coroutines, so they see the latest externalBusy and
    // shipment rather than the values captured when the callback was registered.
    val currentExternalBusy = rememberUpdatedState(externalBusy)
    val currentShipment = rememberUpdatedState(shipment)
    val working = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val entry = remember { mutableStateOf<MobileJourneyEntry?>(null) }
    val response = remember { mutableStateOf<MobileJourneyResponse?>(null) }
    val returnRead = remember { mutableStateOf<MobileReturnRead?>(null) }
    val selectedMode = remember { mutableStateOf(MobileJourneyMode.ONE_WAY) }
    val notice = remember { mutableStateOf<String?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val checkedCommandId = remember { mutableStateOf<String?>(null) }
    val confirmCommand = remember { mutableStateOf<MobileReturnCommandDraft?>(null) }
    val confirmCleanup = remember { mutableStateOf(false) }
    val permissionAction = remember { mutableStateOf<JourneyPermissionAction?>(null) }
    val scanSession = remember { mutableStateOf<MobileReturnSession?>(null) }
    val pendingLaunch = remember { mutableStateOf<String?>(null) }
    // The last (status, receive command id) pair for which an automatic read was started. It lets
    // the effect below read only once per pair even when a change of externalBusy restarts the
    // effect.
    val attemptedShipmentRead = remember { mutableStateOf<Pair<String, String?>?>(null) }
    // Process-wide tracking and GPS ownership states. They may describe another journey, which is
    // why currentTracking below filters the tracking state by key.
    val tracking = ReturnTrackingRuntime.state.collectAsState()
    val gpsOwner = GpsSessionOwnership.state.collectAsState()
    // Clock compared against the proof expiry. It is advanced by the loop below so the finish
    // button can turn disabled without other recomposition triggers.
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    val showDetails = remember { mutableStateOf(false) }
    // Includes the parent's externalBusy, so this screen also stays idle while the parent is busy.
    val busy = working.value ||
        permissionAction.value != null ||
        scanSession.value != null ||
        confirmCommand.value != null ||
        externalBusy
    // Reports only this screen's own busy sources and leaves externalBusy out, so the parent's
    // flag is not reported back to it. The expression matches reportSelection.
    SideEffect {
        onBusyChanged(
            working.value ||
                permissionAction.value != null ||
                scanSession.value != null ||
                confirmCommand.value != null,
        )
    }
    // Keyed on Unit, so the lease stays held for the whole composition under the current key and
    // is released on disposal.
    DisposableEffect(Unit) {
        holdJourneyScreen(lease, onBusyChanged, pendingLaunch)
    }
    // Refreshes the clock used to judge whether the verification proof is still valid.
    LaunchedEffect(Unit) {
        // Runs until the effect leaves composition, and the delay is cancelled then. The first
        // update comes 15 seconds after entry, so until then the value remembered at entry is
        // used.
        while (true) {
            delay(15_000L)
            now.value = System.currentTimeMillis()
        }
    }
    // Registered once per composition. The callback forwards the grant map plus every state needed
    // to start or resume GPS to onJourneyPermissionsResult.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        onJourneyPermissionsResult(
            lease, permissionAction, pendingLaunch, context, server, scope, identity, account, principal,
            accounts, journal, entry, loaded, api, response, returnRead, currentShipment, checkedCommandId,
            notice, message, coroutine, working, currentExternalBusy, scanSession, grants,
        )
    }
    // Receives the QR scanner activity's result and hands it to onJourneyScanResult, which checks
    // the SCAN marker before using it.
    val scanLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        onJourneyScanResult(
            lease, scanSession, pendingLaunch, notice, server, scope, identity, account, principal, accounts,
            journal, api, entry, loaded, checkedCommandId, context, message, response, returnRead, coroutine,
            working, currentExternalBusy, permissionAction, result,
        )
    }
    // Reads the journey once per shipment status and receive receipt while nothing else is running.
    LaunchedEffect(shipment.status, shipment.receiveReceipt?.commandId, externalBusy) {
        val read = shipment.status to shipment.receiveReceipt?.commandId
        // Skipped while working or while the parent is busy. The pair is not recorded in that
        // case, so a later restart of the effect, for example when externalBusy turns false, tries
        // the same pair again.
        if (!working.value && !currentExternalBusy.value && attemptedShipmentRead.value != read) {
            // Recorded before work runs. If work then declines, for example because no admission
            // token is free, this pair is not read automatically again until status or receipt
            // changes.
            attemptedShipmentRead.value = read
            work(
                lease, coroutine, working, currentExternalBusy, permissionAction, scanSession, notice, journal,
                scope, principal, entry, loaded,
            ) {
                // requireNotNull(principal) throws inside work's coroutine when the account has no
                // principal. work catches the exception and shows its generic notice.
                launchJourneyRefresh(
                    server, scope, identity, account, requireNotNull(principal), accounts, lease, journal, entry,
                    loaded, api, response, returnRead,
                )
            }
        }
    }
    val plan = entry.value?.plan
    // A plan draft counts as pending only while no plan receipt is stored for the entry.
    val planDraft = entry.value?.planDraft?.takeIf { entry.value?.planReceipt == null }
    // Only the first attempt still marked pending is handled. Its draft and its cancellation draft
    // drive the recovery section below.
    val attempt = entry.value?.returnAttempts?.firstOrNull { it.pending }
    val draft = attempt?.draft
    val cancellationDraft = attempt?.cancellationDraft
    // While any plan or return draft is pending, plan selection, return start, resume, scan and
    // finish stay unavailable until the original request is resolved.
    val blocked = planDraft != null || draft != null
    val session = entry.value?.returnSession
    val runtime = tracking.value
    // The tracking runtime is used only when its key matches this session's key. A runtime serving
    // a different journey or session then counts as null here.
    val currentTracking = runtime.takeIf {
        session != null && it.key == trackingKey(identity, session)
    }
    val ui = journeyPendingUi(attempt, currentTracking?.phase)
    val observation = journeyObservation(session, currentTracking?.serverState, returnRead.value?.state)
    // The last FINISH receipt among all stored attempts, in attempt order.
    val finishReceipt = entry.value?.returnAttempts
        ?.mapNotNull { it.receipt }
        ?.lastOrNull { it.action == MobileReturnAction.FINISH }
    // The return counts as finished from any of three sources: a local FINISH receipt, a completed
    // stored snapshot, or a completed server observation.
    val finished = finishReceipt != null ||
        entry.value?.returnSnapshot?.status == MobileReturnStatus.COMPLETED ||
        observation?.status == MobileReturnStatus.COMPLETED
    // The latest local VERIFY receipt's proof wins. Only when no attempt holds one does the proof
    // from the server observation apply.
    val proof = entry.value?.returnAttempts
        ?.mapNotNull { item ->
            item.receipt
                ?.takeIf { it.action == MobileReturnAction.VERIFY }
                ?.proof
        }
        ?.lastOrNull()
        ?: observation?.proof
    // GPS counts as active only in these three phases. In any other phase, or without matching
    // tracking, the resume button is offered.
    val gpsActive = currentTracking?.phase in setOf(
        ReturnTrackingPhase.PREPARING,
        ReturnTrackingPhase.TRACKING,
        ReturnTrackingPhase.PAUSING,
    )
    // Origin A comes from the saved plan first, then from the server response's source, so it can
    // be shown before a plan exists.
    val origin = plan?.origin ?: response.value?.source
    val actionModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
    // Render time is combined with now via max at the finish button, so a stale tick cannot keep
    // an expired proof usable after a recomposition.
    val renderedAt = System.currentTimeMillis()
    val presentation = journeyGpsPresentation(
        currentTracking?.phase,
        finished,
        observation?.status,
        currentTracking?.queuedCount ?: 0,
        observation?.latestLocation?.recordedAtEpochMs,
        renderedAt,
    )
    // The server-stored latest location is preferred. The raw local fix of matching tracking is
    // used only when the observation has none.
    val coordinate = observation?.latestLocation?.let {
        RouteCoordinate(it.longitude, it.latitude)
    } ?: currentTracking?.lastRawLocation?.let {
        RouteCoordinate(it.longitude, it.latitude)
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        HorizontalDivider()
        Text(
            text = if (session != null) "출발지로 복귀" else "운행 계획",
            style = MaterialTheme.typography.titleMedium,
        )
        if (session == null) {
            Text(
                text = "왕복은 B에 물품을 인계하고 빈손으로 A에 돌아오는 운행입니다.",
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // Until the journal has been published at least once, or after a failed republish set
        // loaded to false, the screen shows only this explanation instead of plan actions.
        if (!loaded.value) {
            Text(
                text = if (working.value) {
                    "보관된 운행 기록을 확인하고 있습니다. 기록 확인 전에는 새 요청을 만들지 않습니다."
                } else {
                    "보관된 운행 기록을 확인해야 합니다. 원래 기록을 읽기 전에는 새 요청을 만들지 않습니다."
                },
            )
            // The restore button appears only when idle and a notice exists, which is the state
            // work leaves after a failure.
            if (!working.value && notice.value != null) {
                OutlinedButton(
                    onClick = {
                        work(
                            lease, coroutine, working, currentExternalBusy, permissionAction, scanSession, notice,
                            journal, scope, principal, entry, loaded,
                        ) {
                            // Called with a principal that requireNotNull has checked. A null
                            // principal ends in work's generic failure notice.
                            recoverAndRefreshJourney(
                                server, scope, identity, account, requireNotNull(principal), accounts, journal, lease,
                                entry, loaded, api, response, returnRead,
                            )
                        }
                    },
                    modifier = actionModifier,
                    enabled = !busy,
                    content = stoppedTripSaveRestoreText,
                )
            }
        }

        origin?.let {
            Text("출발지 A · ${it.destination.label}", style = MaterialTheme.typography.bodyMedium)
        }
        Text("인계지 B · ${scope.destination.label}", style = MaterialTheme.typography.bodyMedium)
        if (plan != null) {
            Text(
                text = if (plan.mode == MobileJourneyMode.ROUND_TRIP) {
                    "왕복 · A → B 인계 → A 복귀"
                } else {
                    "편도 · A → B 인계"
                },
                style = MaterialTheme.typography.titleSmall,
            )
            if (plan.mode == MobileJourneyMode.ROUND_TRIP && session == null) {
                Text(
                    text = "계획을 저장한 출발지 A로 복귀합니다.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        } else if (loaded.value && response.value?.plan == null && !blocked) {
            // Mode choice is offered only once the journal is loaded, the server reports no plan
            // and no draft is pending.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                MobileJourneyMode.entries.forEach { mode ->
                    OutlinedButton(
                        onClick = { selectedMode.value = mode },
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        enabled = !busy,
                    ) {
                        Text(
                            text = if (mode == MobileJourneyMode.ROUND_TRIP) "왕복" else "편도",
                            fontWeight = if (selectedMode.value == mode) FontWeight.Bold else FontWeight.Normal,
                        )
                    }
                }
            }
            // A round trip needs a known origin A. The save button below is disabled in the same
            // case.
            if (origin == null && selectedMode.value == MobileJourneyMode.ROUND_TRIP) {
                Text("관제에서 출발 거점 A의 위치를 설정한 뒤 왕복 계획을 저장할 수 있습니다.")
            }
            // Example: ROUND_TRIP selected, response loaded, canPrepareJourney true, but origin
            // null, so the button stays disabled. Switching to ONE_WAY enables it, because the
            // origin clause only binds for round trips.
            Button(
                onClick = {
                    prepareJourneyPlan(
                        scope, server, identity, account, principal, accounts, api, selectedMode, journal, lease,
                        entry, loaded, checkedCommandId, notice, response, returnRead, coroutine, working,
                        currentExternalBusy, permissionAction, scanSession,
                    )
                },
                modifier = actionModifier,
                enabled = !busy &&
                    response.value != null &&
                    canPrepareJourney(shipment) &&
                    (selectedMode.value != MobileJourneyMode.ROUND_TRIP || origin != null),
            ) {
                Text(
                    if (selectedMode.value == MobileJourneyMode.ROUND_TRIP) "왕복 계획 저장" else "편도 계획 저장",
                )
            }
        }
        // Polite live region, so accessibility services announce a new notice without
        // interrupting.
        notice.value?.let {
            Text(
                text = it,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        if (planDraft != null || draft != null) {
            // requireNotNull cannot fail here, because the enclosing condition guarantees that one
            // of the two drafts exists. The plan draft's id wins when both exist.
            val commandId = planDraft?.commandId ?: requireNotNull(draft).commandId
            Text(
                text = "확인 중인 원래 요청이 있습니다",
                style = MaterialTheme.typography.titleSmall,
            )
            // When the pending attempt already has a cancellation in flight, only re-checking that
            // cancellation is offered. Otherwise the user first asks for the original request's
            // result.
            if (ui.recovery == JourneyRequestRecovery.CANCELLATION_RESULT) {
                Text(
                    "요청 정리 결과를 확인해 주세요. 이미 처리된 요청이면 원래 영수증을 복구합니다.",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(
                    onClick = {
                        checkJourneyCancellation(
                            cancellationDraft, server, scope, identity, account, principal, accounts, journal,
                            api, lease, entry, loaded, checkedCommandId, context, notice, message, response,
                            returnRead, coroutine, working, currentExternalBusy, permissionAction, scanSession,
                        )
                    },
                    modifier = actionModifier,
                    enabled = loaded.value && !busy,
                    content = reviewResultsAgainText,
                )
            } else {
                Text(
                    "먼저 서버에 처리 결과가 있는지 확인해 주세요. 확인 전에는 새 요청을 보내지 않습니다.",
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(
                    onClick = {
                        loadOriginalJourneyRequest(
                            planDraft, draft, commandId, checkedCommandId, server, scope, identity, account,
                            principal, accounts, journal, api, lease, entry, loaded, notice, context, message,
                            response, returnRead, coroutine, working, currentExternalBusy, permissionAction,
                            scanSession,
                        )
                    },
                    modifier = actionModifier,
                    enabled = !busy,
                    content = originalRequestResultText,
                )
                // Cleanup is offered only after the original-result check has recorded this exact
                // command id in checkedCommandId.
                if (checkedCommandId.value == commandId) {
                    Button(
                        onClick = { confirmCleanup.value = true },
                        modifier = actionModifier,
                        enabled = !busy,
                        content = unexecutedRequestCleanupText,
                    )
                }
                // The cleanup runs only from this dialog's confirm; going back leaves the request as it is.
                if (confirmCleanup.value) {
                    AlertDialog(
                        onDismissRequest = { confirmCleanup.value = false },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    confirmCleanup.value = false
                                    cancelJourneyRequest(
                                        planDraft, draft, server, scope, identity, account, principal, accounts,
                                        journal, api, lease, entry, loaded, checkedCommandId, notice, context, message,
                                        response, returnRead, coroutine, working, currentExternalBusy,
                                        permissionAction, scanSession,
                                    )
                                },
                                enabled = !busy,
                                content = afterConfirmCleanupText,
                            )
                        },
                        dismissButton = { TextButton(onClick = { confirmCleanup.value = false }, content = goBackText) },
                        title = unexecutedRequestReviewText,
                        text = serverReexecutionNoticeText,
                    )
                }
                // A resend is offered only for a return draft, not a plan draft, and only after
                // its result check. It opens the confirmation dialog at the end of the screen
                // rather than sending at once.
                if (draft != null && checkedCommandId.value == commandId) {
                    OutlinedButton(
                        onClick = { confirmCommand.value = draft },
                        modifier = actionModifier,
                        enabled = loaded.value && !busy,
                        content = resendSameRequestText,
                    )
                }
            }
        }

        // The start section appears only for a round-trip plan with no return session and nothing
        // pending.
        if (plan?.mode == MobileJourneyMode.ROUND_TRIP && session == null && !blocked) {
            if (shipment.receiveReceipt == null) {
                Text("B에서 물품 인수를 확정하면 빈손 복귀를 시작할 수 있습니다.")
            } else {
                if (response.value?.returnTrackingSupported != true) {
                    Text("현재 서버의 복귀 추적 지원을 확인해야 합니다. 아래에서 상태를 새로 확인해 주세요.")
                }
                // A non-null GPS owner means another location share still holds GPS. Start stays
                // disabled until it clears.
                if (gpsOwner.value != null) {
                    Text("이전 위치 공유의 전송을 마무리하고 있습니다. 완료되면 복귀를 시작할 수 있습니다.")
                }
                Button(
                    onClick = {
                        requestJourneyGps(
                            JourneyPermissionAction.START, busy, permissionLauncher, context, pendingLaunch, permissionAction,
                        ) {
                            // When principal is null, the run lambda returns without starting
                            // anything and without a notice.
                            beginReturn(
                                context, server, scope, identity, account, principal ?: return@requestJourneyGps,
                                accounts, lease, journal, entry, loaded, api, response, returnRead, currentShipment,
                                checkedCommandId, notice, message, coroutine, working, currentExternalBusy,
                                permissionAction, scanSession,
                            )
                        }
                    },
                    modifier = actionModifier,
                    enabled = loaded.value &&
                        !busy &&
                        response.value?.canStartReturn == true &&
                        gpsOwner.value == null,
                    content = carrierStartSubtitle,
                )
            }
        }

        if (session != null) {
            Text(
                text = presentation.heading,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                text = presentation.status,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
            if (finished) {
                // Finish time is taken from the local FINISH receipt first, then the observation,
                // then the stored snapshot. journeyTime shows a fallback text when all three are
                // null.
                val finishedAt = finishReceipt?.finishedAtEpochMs
                    ?: observation?.finishReceipt?.finishedAtEpochMs
                    ?: entry.value?.returnSnapshot?.finishReceipt?.finishedAtEpochMs
                Text(
                    "완료 시각 ${journeyTime(finishedAt)}\nB 인수와 재고는 그대로 유지됩니다.",
                )
            } else {
                // Resume needs GPS to be free, or owned by the "RETURN" share with tracking that
                // matches this session.
                if (!gpsActive) {
                    OutlinedButton(
                        onClick = {
                            requestJourneyGps(
                                JourneyPermissionAction.RESUME, busy, permissionLauncher, context, pendingLaunch,
                                permissionAction,
                            ) {
                                resumeGps(
                                    context, server, scope, identity, account, principal ?: return@requestJourneyGps,
                                    accounts, journal, notice, lease, coroutine, working, currentExternalBusy,
                                    permissionAction, scanSession, entry, loaded,
                                )
                            }
                        },
                        modifier = actionModifier,
                        enabled = loaded.value &&
                            !busy &&
                            !blocked &&
                            (gpsOwner.value == null || gpsOwner.value == "RETURN" && currentTracking != null),
                        content = gpsSharingRetryText,
                    )
                }
                // Whether pausing is offered is decided by journeyPendingUi from the pending
                // attempt and the tracking phase.
                if (ui.canPauseGps) {
                    OutlinedButton(
                        onClick = {
                            pauseJourneyGps(
                                context, session, server, scope, identity, account, principal, accounts, notice,
                                lease, journal, entry, loaded, api, response, returnRead, coroutine, working,
                                currentExternalBusy, permissionAction, scanSession,
                            )
                        },
                        modifier = actionModifier,
                        enabled = loaded.value && !busy,
                        content = gpsTrackingPauseText,
                    )
                }
                // Scan and finish appear only after the server observation reports ARRIVED.
                if (observation?.status == MobileReturnStatus.ARRIVED) {
                    OutlinedButton(
                        onClick = {
                            scanJourneyDestination(
                                session, busy, scanLauncher, context, notice, pendingLaunch, scanSession,
                            )
                        },
                        modifier = actionModifier,
                        enabled = loaded.value && !busy && !blocked,
                        content = issuedQrOverlayText,
                    )
                    proof?.let {
                        Text(
                            text = "A 인증 확인 · ${journeyTime(it.verifiedAtEpochMs)}\n" +
                                "인증 유효 시각 ${journeyTime(it.expiresAtEpochMs)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Example: proof expires at 1_000_060_000 and renderedAt is 1_000_000_000.
                    // With now at 1_000_045_000 the button is enabled. After the tick sets now to
                    // 1_000_060_000, max equals the expiry and the button turns disabled. Matching
                    // tracking must also exist.
                    Button(
                        onClick = {
                            finishJourneyReturn(
                                session, context, server, scope, identity, account, principal, accounts, journal,
                                lease, entry, loaded, api, checkedCommandId, notice, message, response,
                                returnRead, coroutine, working, currentExternalBusy, permissionAction, scanSession,
                            )
                        },
                        modifier = actionModifier,
                        enabled = loaded.value &&
                            !busy &&
                            !blocked &&
                            proof != null &&
                            max(now.value, renderedAt) < proof.expiresAtEpochMs &&
                            currentTracking != null,
                        content = returnRouteCheckText,
                    )
                    if (blocked) {
                        Text(
                            "위의 요청 확인을 마치면 QR 인증과 종료를 진행할 수 있습니다.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Toggles the detail block. The same toggle logic exists in toggleGpsDetail.
                TextButton(
                    onClick = { showDetails.value = !showDetails.value },
                    modifier = actionModifier,
                ) {
                    Text(if (showDetails.value) "자세한 상태 닫기" else "자세한 상태 보기")
                }
                // Details open on a tap, and they are also forced open while tracking is BLOCKED
                // so the blocking message is visible.
                if (showDetails.value || currentTracking?.phase == ReturnTrackingPhase.BLOCKED) {
                    currentTracking
                        ?.takeIf {
                            // The runtime message is hidden in PAUSED, IDLE and COMPLETED, and
                            // shown in other phases.
                            it.phase !in setOf(
                                ReturnTrackingPhase.PAUSED,
                                ReturnTrackingPhase.IDLE,
                                ReturnTrackingPhase.COMPLETED,
                            )
                        }
                        ?.message
                        ?.let {
                            Text(text = it, style = MaterialTheme.typography.bodySmall)
                        }
                    observation?.latestLocation?.let { location ->
                        val accuracy = location.accuracyMeters?.let { "±${it.toInt()} m" } ?: "확인되지 않음"
                        Text(
                            text = "마지막 저장 위치 · 측정 ${journeyTime(location.recordedAtEpochMs)} · 정확도 $accuracy",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text(text = presentation.detail, style = MaterialTheme.typography.bodySmall)
                }
            }

            // A finished return with no location to show gets text instead of a route card.
            if (finished && coordinate == null) {
                Text(
                    text = if (working.value) {
                        "마지막 위치 기록을 확인하고 있습니다."
                    } else {
                        "표시할 마지막 위치 기록이 없습니다. 운행 상태를 다시 확인해 주세요."
                    },
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // A live sample is passed to the card only while the phase is TRACKING and the
                // return is unfinished.
                val sample = currentTracking?.lastRawLocation?.takeIf {
                    currentTracking.phase == ReturnTrackingPhase.TRACKING && !finished
                }
                // requireNotNull throws during composition if the session's plan has no origin.
                val destination = requireNotNull(session.context.plan.origin).destination
                // A finished return gets a DISABLED routing state, so the card requests no new
                // route. Otherwise the runtime's routing is used, or a WAITING placeholder when no
                // tracking matches.
                val routing = if (finished) {
                    RouteRuntimeState(
                        state = RouteLoadState.DISABLED,
                        message = "완료한 운행입니다. 새 위치나 경로를 요청하지 않습니다.",
                    )
                } else {
                    currentTracking?.routing ?: RouteRuntimeState(
                        state = RouteLoadState.WAITING,
                        message = "복귀 GPS를 공유하면 출발지까지의 도로 경로를 확인합니다.",
                    )
                }
                ActiveTripRouteCard(
                    sample,
                    destination,
                    routing,
                    server.baseUrl,
                    if (finished) "마지막 복귀 위치" else "출발지까지의 경로",
                    if (finished) "마지막 위치를 표시합니다. GPS 수집은 종료됐습니다." else null,
                    coordinate,
                )
            }
        }

        // The one-way case is complete once B's receive receipt exists.
        if (plan?.mode == MobileJourneyMode.ONE_WAY && shipment.receiveReceipt != null) {
            Text("편도 운행 완료 · B의 인수 영수증을 확인할 수 있습니다.")
        }
        // Manual refresh. It goes through the same work gate as the automatic read, so it is
        // ignored while anything else runs.
        TextButton(
            onClick = {
                work(
                    lease, coroutine, working, currentExternalBusy, permissionAction, scanSession, notice,
                    journal, scope, principal, entry, loaded,
                ) {
                    launchJourneyRefresh(
                        server, scope, identity, account, requireNotNull(principal), accounts, lease, journal,
                        entry, loaded, api, response, returnRead,
                    )
                }
            },
            modifier = actionModifier,
            enabled = !busy,
        ) {
            Text(if (working.value) "서버 상태 확인 중" else "서버 상태 새로고침")
        }
    }

    // General message dialog, shown whenever a handler sets message. Dismissing it or confirming
    // it clears message.
    message.value?.let { text ->
        AlertDialog(
            onDismissRequest = { message.value = null },
            confirmButton = {
                TextButton(onClick = { message.value = null }, content = confirmText)
            },
            title = { Text("안내") },
            text = { Text(text) },
        )
    }
    // Resend confirmation, opened by the resend button with that draft. While it is open,
    // confirmCommand keeps busy true.
    confirmCommand.value?.let { command ->
        AlertDialog(
            onDismissRequest = { confirmCommand.value = null },
            confirmButton = {
                JourneyCommandConfirmButton(
                    lease, currentExternalBusy, coroutine, scope, principal, server, identity, account, accounts,
                    command, context, externalBusy, confirmCommand, checkedCommandId, journal, entry, loaded, api,
                    notice, message, response, returnRead, working, permissionAction, scanSession,
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmCommand.value = null }) { Text("취소") }
            },
            title = { Text("같은 요청 다시 보내기") },
            text = { Text("원래 요청과 같은 요청 번호로 다시 보냅니다.") },
        )
    }
}

/**
 * Thin getters and setters over MutableState used by publishLocal and reportSelection. The A, B
 * and C flag pairs behave identically.
 */
private fun readFlagA(state: MutableState<Boolean>) = state.value
private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagB(state: MutableState<Boolean>) = state.value
private fun writeFlagB(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlagC(state: MutableState<Boolean>) = state.value
private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readLong(state: MutableState<Long>) = state.value
private fun writeLong(state: MutableState<Long>, value: Long) { state.value = value }
private fun readEntry(state: MutableState<MobileJourneyEntry?>) = state.value
private fun writeEntry(state: MutableState<MobileJourneyEntry?>, value: MobileJourneyEntry?) { state.value = value }
private fun readResponse(state: MutableState<MobileJourneyResponse?>) = state.value
private fun readReturnRead(state: MutableState<MobileReturnRead?>) = state.value
private fun readPermissionAction(state: MutableState<JourneyPermissionAction?>) = state.value
private fun readCommandDraft(state: MutableState<MobileReturnCommandDraft?>) = state.value
private fun readReturnSession(state: MutableState<MobileReturnSession?>) = state.value
private fun readCloseable(state: MutableState<AutoCloseable?>) = state.value
private fun readText1(state: MutableState<String>) = state.value
private fun readText2(state: MutableState<String>) = state.value
private fun readText3(state: MutableState<String>) = state.value
private fun readPair(state: MutableState<Pair<String, String>?>) = state.value
private fun readMode(state: MutableState<MobileJourneyMode>) = state.value

/**
 * Computes the same own-busy expression as the SideEffect in MobileJourneyContent and passes it to
 * the callback.
 */
private fun reportSelection(
    onSelectionChanged: (Boolean) -> Unit,
    busy: MutableState<Boolean>,
    permission: MutableState<JourneyPermissionAction?>,
    session: MutableState<MobileReturnSession?>,
    draft: MutableState<MobileReturnCommandDraft?>,
) = onSelectionChanged(
    readFlagA(busy) || readPermissionAction(permission) != null ||
        readReturnSession(session) != null || readCommandDraft(draft) != null,
)

/**
 * The same key built from identity, journey id and session id is used to start and stop the
 * tracking service and to match the runtime in MobileJourneyContent.
 */
internal fun trackingKey(identity: CustodyDraftIdentity, session: MobileReturnSession) =
    MobileReturnTrackingKey(
        identity = identity,
        journeyId = session.context.plan.journeyId,
        sessionId = session.sessionId,
    )

/**
 * True only when ACCESS_FINE_LOCATION is granted. A coarse-only grant returns false.
 */
internal fun hasFinePermission(context: Context) =
    ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

// Re-reads the stored account and checks it still belongs to the same server, identity and principal.
internal suspend fun currentAccount(
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principalId: String?,
    accounts: MobileCustodyJournal,
): MobileAccount = withContext(Dispatchers.IO) {
    // The server base URL is compared after trailing slashes are stripped, so a base URL that ends
    // with "/" still matches its origin. A null principal fails here with the reselect message.
    require(
        server.baseUrl.trimEnd('/') == scope.serverOrigin &&
            identity == account.identity &&
            principalId != null,
    ) {
        "배송과 업무계정의 연결 정보가 다릅니다. 원래 배송을 다시 선택해 주세요."
    }
    // Exactly one stored account must match both identity and request id. None or two matches both
    // end in the error.
    val current = accounts.state().accounts.singleOrNull {
        it.identity == identity && it.requestId == account.requestId
    } ?: error("원래 업무계정을 읽지 못했습니다. 새 계정으로 바꾸지 않고 기록을 보존합니다.")
    // A stored account whose token or principal changed since the screen was opened is refused.
    require(
        current.token == account.token &&
            current.profile?.principalId == principalId,
    ) {
        "업무계정이 바뀌었습니다. 현재 계정으로 배송을 다시 선택해 주세요."
    }
    // Returns the stored copy. Callers use its token for the request that follows.
    current
}

/**
 * Reads the journal entry for this scope and principal on the IO dispatcher. A null principal
 * throws IllegalArgumentException through requireNotNull.
 */
internal suspend fun readLocal(
    journal: MobileJourneyJournal,
    scope: CustodyDraftScope,
    principalId: String?,
): MobileJourneyEntry? = withContext(Dispatchers.IO) {
    journal.findByScope(scope, requireNotNull(principalId))
}

/**
 * Reads the journal and, only while the screen is visible, shows that entry and sets the changed
 * flag to true. The entry is returned even when the screen is hidden, so callers can still compare
 * saved data.
 */
internal suspend fun publishLocal(
    visibility: JourneyScreenLease,
    journal: MobileJourneyJournal,
    scope: CustodyDraftScope,
    principalId: String?,
    entry: MutableState<MobileJourneyEntry?>,
    changed: MutableState<Boolean>,
): MobileJourneyEntry? {
    val current = readLocal(journal, scope, principalId)
    // A coroutine cancelled during the read throws here, so it never writes screen state.
    currentCoroutineContext().ensureActive()
    if (visibility.visible) {
        writeEntry(entry, current)
        // Callers pass the loaded flag here, so a successful publish is what marks the journal as
        // loaded.
        writeFlagB(changed, true)
    }
    return current
}

/**
 * Builds a return context from the server's plan, the principal and the outbound receive command
 * id. Any of the three being null throws IllegalArgumentException.
 */
internal fun returnContext(
    principalId: String?,
    response: MobileJourneyResponse,
): MobileReturnContext = MobileReturnContext(
    requireNotNull(response.plan),
    requireNotNull(principalId),
    requireNotNull(response.outboundReceiveCommandId),
)

// Runs [action] in the background while holding the update admission token. On failure the
// notice explains what happened and the local journal is published again.
internal fun work(
    lease: JourneyScreenLease,
    coroutineScope: CoroutineScope,
    working: MutableState<Boolean>,
    permissionPending: State<Boolean>,
    permission: MutableState<JourneyPermissionAction?>,
    activeReturn: MutableState<MobileReturnSession?>,
    notice: MutableState<String?>,
    journal: MobileJourneyJournal,
    scope: CustodyDraftScope,
    principal: String?,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    action: suspend () -> Unit,
) {
    // A tap that arrives while hidden, working, parent-busy, prompting or scanning returns
    // silently, with no notice.
    if (!lease.visible || working.value || permissionPending.value ||
        permission.value != null || activeReturn.value != null
    ) {
        return
    }
    // Work is refused while an update install holds admission. The notice explains the block, and
    // working stays false.
    val token = CustodyUpdateAdmission.tryEnterWork()
    if (token == null) {
        notice.value = "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
        return
    }
    // Set before the launch, so a second tap in the same frame hits the working check above.
    working.value = true
    notice.value = null
    coroutineScope.launch {
        try {
            action()
        } catch (cause: CancellationException) {
            // Cancellation is rethrown so it ends the coroutine without a notice or a republish.
            // On the JVM kotlinx's CancellationException is this same class.
            throw cause
        } catch (cause: Exception) {
            if (lease.visible) {
                // Example: a MobileApiException with code QR_EXPIRED gets the expired-QR text.
                // Status 401 or 403 gets the permission text. Any other API error gets the server
                // text, and any other exception gets the record text.
                notice.value = when {
                    cause is MobileApiException && cause.code == "QR_EXPIRED" ->
                        "QR이 만료됐습니다. 아래에서 원래 인증 요청의 결과를 확인하고 정리한 뒤, 새 QR을 촬영해 주세요."
                    cause is MobileApiException && cause.status in listOf(401, 403) ->
                        "업무 권한을 다시 확인해 주세요. 원래 요청과 기록은 보존했습니다."
                    cause is MobileApiException ->
                        "서버 확인을 마치지 못했습니다. 기록은 그대로 보관되어 있습니다. 화면의 결과 확인 버튼으로 다시 확인해 주세요."
                    else ->
                        "기록이나 진행 상태를 확인하지 못했습니다. 원래 요청은 유지했습니다. 기록을 다시 확인해 주세요."
                }
                // After a failure the journal is republished, so the screen shows what is actually
                // stored rather than what was expected.
                try {
                    publishLocal(lease, journal, scope, principal, entry, loaded)
                } catch (saveCause: CancellationException) {
                    throw saveCause
                } catch (_: Exception) {
                    // If even the republish fails, loaded turns false. The screen then shows the
                    // unread-journal message and the restore button.
                    loaded.value = false
                }
            }
        } finally {
            // Reset only while visible. A newly keyed content remembers its own fresh working
            // state anyway.
            if (lease.visible) working.value = false
        }
    }.invokeOnCompletion {
        // Runs on completion, failure or cancellation, so the admission token is always released
        // once the job was launched.
        token.close()
    }
}

/**
 * Saves a plan receipt against its original draft, republishes, and fails unless the republished
 * entry holds the same receipt the journal returned. On success it clears the error and sets the
 * saved notice.
 */
internal suspend fun savePlanReceipt(
    journal: MobileJourneyJournal,
    lease: JourneyScreenLease,
    custodyScope: CustodyDraftScope,
    principal: String?,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    original: MobileJourneyPlanDraft,
    receipt: MobileJourneyPlanReceipt,
) {
    val originalReceipt = withContext(Dispatchers.IO) { journal.savePlanReceipt(original, receipt.raw) }
    val current = publishLocal(lease, journal, custodyScope, principal, entry, loaded)
    // A null entry, or a different receipt after the read-back, throws IllegalArgumentException,
    // which work turns into a notice.
    if (current?.planReceipt != originalReceipt) {
        throw IllegalArgumentException("저장된 계획 영수증을 다시 확인하지 못했습니다.".toString())
    }
    error.value = null
    notice.value = "운행 계획을 저장했습니다. 계획 저장만으로 GPS나 재고는 바뀌지 않습니다."
}

// Shows the notice for a saved return receipt; finishing a return run also stops GPS tracking.
private fun presentReturnReceipt(
    context: Context,
    startNoticeState: MutableState<String?>,
    verifyNoticeState: MutableState<String?>,
    identity: CustodyDraftIdentity,
    receipt: MobileReturnCommandReceipt,
) {
    // START sets the first notice state. VERIFY and FINISH both set the second.
    when (receipt.action) {
        MobileReturnAction.START -> {
            startNoticeState.value =
                "복귀 운행을 저장했습니다. 출발지 A까지 빈손으로 돌아오는 별도 운행입니다."
        }
        MobileReturnAction.VERIFY -> {
            verifyNoticeState.value = buildString {
                append("출발지 A 인증을 확인했습니다.")
                appendLine()
                appendLine()
                append("운동이나 운행을 모두 마쳤다면 ‘복귀 운행 마치기’를 눌러 주세요. B에 인계한 물품은 다시 이동 처리되지 않습니다.")
            }
        }
        MobileReturnAction.FINISH -> {
            // FINISH also stops the foreground tracking service for this receipt's session key,
            // ending GPS collection.
            ReturnTrackingForegroundService.stop(
                context,
                trackingKey(identity, receipt.session),
            )
            verifyNoticeState.value = buildString {
                appendLine("복귀 운행이 완료되었습니다.")
                appendLine("완료 시각 ${journeyTime(receipt.finishedAtEpochMs)}")
                appendLine()
                append("GPS 수집은 종료됩니다. B의 인수 기록과 재고는 그대로 유지됩니다.")
            }
        }
    }
}

/**
 * Saves a return receipt against its draft and republishes, then requires exactly one attempt with
 * that draft to read back the same receipt before clearing the error and showing its notice.
 * deviceId is what this function passes to publishLocal as the principal id.
 */
internal suspend fun saveReturnReceipt(
    journal: MobileJourneyJournal,
    lease: JourneyScreenLease,
    scope: CustodyDraftScope,
    deviceId: String,
    entryState: MutableState<MobileJourneyEntry?>,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    context: Context,
    startNoticeState: MutableState<String?>,
    verifyNoticeState: MutableState<String?>,
    identity: CustodyDraftIdentity,
    draft: MobileReturnCommandDraft,
    receipt: MobileReturnCommandReceipt,
) {
    val saved = withContext(Dispatchers.IO) {
        journal.saveReturnReceipt(draft, receipt.raw)
    }
    // busyState is what publishLocal receives as its changed flag, so it is set to true when the
    // entry is published.
    val refreshed = publishLocal(
        lease,
        journal,
        scope,
        deviceId,
        entryState,
        busyState,
    )
    // The saved receipt must read back from exactly one matching attempt in the refreshed entry.
    val persisted = refreshed?.returnAttempts
        ?.singleOrNull { it.draft == draft }
        ?.receipt
    // Zero or several attempts with this draft yield null, and that also fails the check.
    if (persisted != saved) {
        throw IllegalArgumentException("저장된 복귀 영수증을 다시 확인하지 못했습니다.")
    }
    // The error state is cleared only after the read-back matched, and only then is the receipt's
    // notice shown.
    errorState.value = null
    presentReturnReceipt(
        context = context,
        startNoticeState = startNoticeState,
        verifyNoticeState = verifyNoticeState,
        identity = identity,
        receipt = saved,
    )
}

// Re-sends a stored return command, but only when the journal holds exactly this draft
// and its recovery state asks for the original result.
internal suspend fun sendReturn(
    config: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    sessionId: String,
    custodyJournal: MobileCustodyJournal,
    journeyJournal: MobileJourneyJournal,
    api: MobileCustodyApi,
    lease: JourneyScreenLease,
    entryState: MutableState<MobileJourneyEntry?>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    context: Context,
    trackingMessageState: MutableState<String?>,
    reportingState: MutableState<String?>,
    draft: MobileReturnCommandDraft,
): MobileReturnCommandReceipt {
    // sessionId is the value used here as the principal id, both for the account check and for the
    // journal read.
    val activeAccount = currentAccount(config, scope, identity, account, sessionId, custodyJournal)
    val current = readLocal(journeyJournal, scope, sessionId)
    // Exactly one attempt must carry this command id, and it must equal the whole draft.
    // journeyRequestRecovery must also ask for the original result, otherwise require throws
    // before any send.
    val attempt = current?.returnAttempts?.singleOrNull { it.draft.commandId == draft.commandId }
    require(
        attempt != null &&
            attempt.draft == draft &&
            journeyRequestRecovery(attempt) == JourneyRequestRecovery.ORIGINAL_RESULT,
    )
    // The same draft is sent again with the stored account's current token.
    val receipt = withContext(Dispatchers.IO) { api.executeReturn(activeAccount.token, draft) }
    saveReturnReceipt(
        journeyJournal,
        lease,
        scope,
        sessionId,
        entryState,
        busyState,
        messageState,
        context,
        trackingMessageState,
        reportingState,
        identity,
        draft,
        receipt,
    )
    // The returned receipt is the one sent to the server. saveReturnReceipt has already confirmed
    // that the journal holds the same receipt.
    return receipt
}

/**
 * Starts the tracking foreground service for the session. It throws IllegalStateException through
 * check when fine location is missing, so callers reach it only after permission is confirmed.
 */
internal fun startGps(
    context: Context,
    identity: CustodyDraftIdentity,
    trackingMessageState: MutableState<String?>,
    session: MobileReturnSession,
) {
    check(hasFinePermission(context))
    // A false return from start leaves the return stored but without GPS, and sets the escaped
    // message string.
    if (!ReturnTrackingForegroundService.start(context, trackingKey(identity, session))) {
        trackingMessageState.value =
            "\ubcf5\uadc0 \uc6b4\ud589\uc740 \ubcf4\uad00\ub418\uc5b4 \uc788\uc9c0\ub9cc GPS\ub97c \uc2dc\uc791\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \ub2e4\ub978 \uc6b4\ud589\uc758 \uc885\ub8cc\uc640 \uc704\uce58 \uad8c\ud55c\uc744 \ud655\uc778\ud55c \ub4a4 \ub2e4\uc2dc \uc2dc\uc791\ud574 \uc8fc\uc138\uc694."
        return
    }
    // A successful start clears any earlier tracking message.
    trackingMessageState.value = null
}

// Retries the GPS permission request so tracking can resume.
private fun resumeGpsRequest(requestGps: (JourneyPermissionAction) -> Unit) {
    requestGps(JourneyPermissionAction.RESUME)
}

/**
 * Inverts the GPS detail flag on each call.
 */
private fun toggleGpsDetail(gpsDetailOpen: MutableState<Boolean>) {
    gpsDetailOpen.value = !gpsDetailOpen.value
}

/**
 * Button label that shows the collapse text while details are open and the expand text otherwise.
 */
@Composable
private fun RowScope.GpsDetailToggleLabel(gpsDetailOpen: MutableState<Boolean>) {
    Text(if (gpsDetailOpen.value) "GPS 상세 접기" else "GPS 수신 상태 자세히 보기")
}

/**
 * Label that reads as checking while the flag is true and as a recheck action otherwise.
 */
@Composable
private fun RowScope.JourneyRefreshLabel(recordChecking: MutableState<Boolean>) {
    Text(if (recordChecking.value) "운행 기록 확인 중…" else "운행 상태 다시 확인")
}

// Confirm button of the journey message dialog; closing clears the message.
@Composable
private fun JourneyMessageConfirmButton(messageState: MutableState<String?>) {
    // Remembered without keys, so the lambda built on first composition keeps writing to the first
    // messageState it was given.
    val onClick = remember { { messageState.value = null } }
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
    ) { Text("확인") }
}

/**
 * Plain text body for the message dialog.
 */
@Composable
private fun JourneyMessageText(message: String) {
    Text(message)
}

// Clears the pending return command before running it.
@Composable
private fun ReturnCommandConfirmButton(
    draft: MobileReturnCommandDraft,
    draftState: MutableState<MobileReturnCommandDraft?>,
    recordChecking: MutableState<Boolean>,
    busy: Boolean,
    submit: (MobileReturnCommandDraft) -> Unit,
) {
    // Rebuilt when draft or submit changes, so the click always submits the draft currently shown.
    val onClick = remember(draft, submit) {
        {
            // The dialog state is cleared before submitting, so the dialog closes even when work
            // declines the submission.
            draftState.value = null
            submit(draft)
        }
    }
    // Disabled while the journal is being checked or while the caller reports busy.
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = !recordChecking.value && !busy,
    ) { Text("진행") }
}

/**
 * Closes the resend dialog by clearing its draft, and sends nothing.
 */
@Composable
private fun ReturnCommandDismissButton(draftState: MutableState<MobileReturnCommandDraft?>) {
    val onClick = remember { { draftState.value = null } }
    TextButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
    ) { Text("취소") }
}

/**
 * Formats epoch milliseconds as a short date and a medium time in the Korean locale. A null value
 * shows a fallback text asking for the server record.
 */
private fun journeyTime(value: Long?): String =
    value?.let { DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM, Locale.KOREA).format(Date(it)) }
        ?: "서버 기록 확인 필요"

/**
 * The journey screen's click and launcher handlers. Each one runs its step through [work], so a
 * tap is ignored while other work, a permission prompt or a QR scan is open, and a failure leaves
 * a notice and the local journal published again.
 */

private const val PERMISSION_LAUNCH = "PERMISSION"
/**
 * Markers stored in pendingLaunch when a permission prompt or scan opens. A result handler acts
 * only when its own marker is still set, so a stale or crossed result is dropped.
 */
private const val SCAN_LAUNCH = "SCAN"

/** Marks the screen visible while composed; leaving it drops any open prompt and the busy flag. */
internal fun DisposableEffectScope.holdJourneyScreen(
    lease: JourneyScreenLease,
    onBusyChanged: (Boolean) -> Unit,
    pendingLaunch: MutableState<String?>,
): DisposableEffectResult {
    // Set on entry to composition, so work accepts taps from this point on.
    lease.visible = true
    return onDispose {
        lease.visible = false
        // Clearing the marker makes any result that arrives after disposal fail the marker check.
        // Reporting false releases the parent's busy state.
        pendingLaunch.value = null
        onBusyChanged(false)
    }
}

/**
 * Replaces the notice text, and null hides it.
 */
internal fun setNotice(notice: MutableState<String?>, value: String?) {
    notice.value = value
}

/** Starts or resumes return GPS once fine location was granted; without it only a notice is shown. */
internal fun onJourneyPermissionsResult(
    lease: JourneyScreenLease,
    permissionAction: MutableState<JourneyPermissionAction?>,
    pendingLaunch: MutableState<String?>,
    context: Context,
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String?,
    accounts: MobileCustodyJournal,
    journal: MobileJourneyJournal,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    api: MobileCustodyApi,
    response: MutableState<MobileJourneyResponse?>,
    returnRead: MutableState<MobileReturnRead?>,
    shipment: State<MobileShipment>,
    checkedCommandId: MutableState<String?>,
    notice: MutableState<String?>,
    message: MutableState<String?>,
    coroutine: CoroutineScope,
    working: MutableState<Boolean>,
    externalBusy: State<Boolean>,
    scanSession: MutableState<MobileReturnSession?>,
    grants: Map<String, Boolean>,
) {
    val action = permissionAction.value
    // The prompt is closed whatever the answer, so work() no longer treats it as pending.
    permissionAction.value = null
    // The marker check runs after the action is cleared, so a dropped result still leaves no
    // prompt pending.
    if (pendingLaunch.value != PERMISSION_LAUNCH || action == null || !lease.visible) return
    pendingLaunch.value = null
    // Either the grant in this result or a permission already held is enough. Example: the user
    // allowed only coarse location, so the grant map has false for fine, the check fails, and only
    // the notice appears.
    if (grants[Manifest.permission.ACCESS_FINE_LOCATION] != true && !hasFinePermission(context)) {
        notice.value = "정확한 위치 권한이 있어야 복귀 GPS를 공유할 수 있습니다."
        return
    }
    // Without a principal no GPS step starts, and the user is asked to check the account first.
    val principalId = principal ?: run {
        notice.value = "업무계정의 승인 정보를 먼저 확인해 주세요."
        return
    }
    // The action stored before the prompt decides whether a new return starts or an existing one
    // resumes.
    when (action) {
        JourneyPermissionAction.START -> beginReturn(
            context, server, scope, identity, account, principalId, accounts, lease, journal, entry, loaded, api,
            response, returnRead, shipment, checkedCommandId, notice, message, coroutine, working, externalBusy,
            permissionAction, scanSession,
        )
        JourneyPermissionAction.RESUME -> resumeGps(
            context, server, scope, identity, account, principalId, accounts, journal, notice, lease, coroutine,
            working, externalBusy, permissionAction, scanSession, entry, loaded,
        )
    }
}

/** Sends the scanned QR of origin A as the return's VERIFY request. */
internal fun onJourneyScanResult(
    lease: JourneyScreenLease,
    scanSession: MutableState<MobileReturnSession?>,
    pendingLaunch: MutableState<String?>,
    notice: MutableState<String?>,
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String?,
    accounts: MobileCustodyJournal,
    journal: MobileJourneyJournal,
    api: MobileCustodyApi,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    checkedCommandId: MutableState<String?>,
    context: Context,
    message: MutableState<String?>,
    response: MutableState<MobileJourneyResponse?>,
    returnRead: MutableState<MobileReturnRead?>,
    coroutine: CoroutineScope,
    working: MutableState<Boolean>,
    externalBusy: State<Boolean>,
    permissionAction: MutableState<JourneyPermissionAction?>,
    result: ActivityResult,
) {
    val session = scanSession.value
    // The scan is over; clearing it first lets work() accept the verification below.
    scanSession.value = null
    // A scan result counts only when the SCAN marker is still set, a session was held and the
    // screen is visible.
    if (pendingLaunch.value != SCAN_LAUNCH || session == null || !lease.visible) return
    pendingLaunch.value = null
    // The payload is trimmed. A blank payload or a non-OK result code is treated like a failed
    // read.
    val token = result.data?.getStringExtra(QrScannerActivity.EXTRA_PAYLOAD)?.trim()
    if (result.resultCode != Activity.RESULT_OK || token.isNullOrEmpty()) {
        notice.value = "QR을 읽지 못했습니다. 출발지 A의 QR을 다시 촬영해 주세요."
        return
    }
    // work sees scanSession already null here, because the scan was cleared above. It still
    // refuses if other work is running, and the scanned token is then dropped.
    work(lease, coroutine, working, externalBusy, permissionAction, scanSession, notice, journal, scope, principal, entry, loaded) {
        runScanner(
            session, token, server, scope, identity, account, requireNotNull(principal), accounts, journal, api,
            lease, entry, loaded, checkedCommandId, context, notice, message, response, returnRead,
        )
    }
}

/**
 * Saves the plan chosen on screen. The mode state itself is passed, so the flow reads the mode
 * current when it runs rather than at the tap.
 */
internal fun prepareJourneyPlan(
    scope: CustodyDraftScope,
    server: ServerConfig,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String?,
    accounts: MobileCustodyJournal,
    api: MobileCustodyApi,
    mode: MutableState<MobileJourneyMode>,
    journal: MobileJourneyJournal,
    lease: JourneyScreenLease,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    checkedCommandId: MutableState<String?>,
    notice: MutableState<String?>,
    response: MutableState<MobileJourneyResponse?>,
    returnRead: MutableState<MobileReturnRead?>,
    coroutine: CoroutineScope,
    working: MutableState<Boolean>,
    externalBusy: State<Boolean>,
    permissionAction: MutableState<JourneyPermissionAction?>,
    scanSession: MutableState<MobileReturnSession?>,
) = work(lease, coroutine, working, externalBusy, permissionAction, scanSession, notice, journal, scope, principal, entry, loaded) {
    // The principal is passed through nullable here, unlike the other handlers, which
    // requireNotNull it first.
    runMobileJourneyFlow(
        scope, server, identity, account, principal, accounts, api, mode, journal, lease, entry, loaded,
        checkedCommandId, notice, response, returnRead,
    )
}

/** Asks the server again for the result of a cancellation already sent. */
internal fun checkJourneyCancellation(
    cancellationDraft: MobileReturnCancelDraft?,
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String?,
    accounts: MobileCustodyJournal,
    journal: MobileJourneyJournal,
    api: MobileCustodyApi,
    lease: JourneyScreenLease,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    checkedCommandId: MutableState<String?>,
    context: Context,
    notice: MutableState<String?>,
    message: MutableState<String?>,
    response: MutableState<MobileJourneyResponse?>,
    returnRead: MutableState<MobileReturnRead?>,
    coroutine: CoroutineScope,
    working: MutableState<Boolean>,
    externalBusy: State<Boolean>,
    permissionAction: MutableState<JourneyPermissionAction?>,
    scanSession: MutableState<MobileReturnSession?>,
) = work(lease, coroutine, working, externalBusy, permissionAction, scanSession, notice, journal, scope, principal, entry, loaded) {
    // requireNotNull(principal) throws inside work, so a missing principal becomes the generic
    // failure notice.
    sendPendingCancellation(
        cancellationDraft, server, scope, identity, account, requireNotNull(principal), accounts, journal, api,
        lease, entry, loaded, checkedCommandId, context, notice, message, response, returnRead,
    )
}

/** Looks up the original plan or return request by its command id. */
internal fun loadOriginalJourneyRequest(
    planDraft: MobileJourneyPlanDraft?,
    draft: MobileReturnCommandDraft?,
    commandId: String,
    checkedCommandId: MutableState<String?>,
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String?,
    accounts: MobileCustodyJournal,
    journal: MobileJourneyJournal,
    api: MobileCustodyApi,
    lease: JourneyScreenLease,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    notice: MutableState<String?>,
    context: Context,
    message: MutableState<String?>,
    response: MutableState<MobileJourneyResponse?>,
    returnRead: MutableState<MobileReturnRead?>,
    coroutine: CoroutineScope,
    working: MutableState<Boolean>,
    externalBusy: State<Boolean>,
    permissionAction: MutableState<JourneyPermissionAction?>,
    scanSession: MutableState<MobileReturnSession?>,
) = work(lease, coroutine, working, externalBusy, permissionAction, scanSession, notice, journal, scope, principal, entry, loaded) {
    // The plan draft and the return draft go through together with their shared command id. The
    // recovery section later compares checkedCommandId against that id.
    submitPendingCommand(
        planDraft, draft, commandId, checkedCommandId, server, scope, identity, account, requireNotNull(principal),
        accounts, journal, api, lease, entry, loaded, notice, context, message, response, returnRead,
    )
}

/**
 * Clears a request the server has no record of: a return request is cancelled on the server; a plan
 * request, which has no cancellation, is sent again under its original command id.
 */
internal fun cancelJourneyRequest(
    planDraft: MobileJourneyPlanDraft?,
    draft: MobileReturnCommandDraft?,
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String?,
    accounts: MobileCustodyJournal,
    journal: MobileJourneyJournal,
    api: MobileCustodyApi,
    lease: JourneyScreenLease,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    checkedCommandId: MutableState<String?>,
    notice: MutableState<String?>,
    context: Context,
    message: MutableState<String?>,
    response: MutableState<MobileJourneyResponse?>,
    returnRead: MutableState<MobileReturnRead?>,
    coroutine: CoroutineScope,
    working: MutableState<Boolean>,
    externalBusy: State<Boolean>,
    permissionAction: MutableState<JourneyPermissionAction?>,
    scanSession: MutableState<MobileReturnSession?>,
) = work(lease, coroutine, working, externalBusy, permissionAction, scanSession, notice, journal, scope, principal, entry, loaded) {
    // The principal is checked once and reused by both branches.
    val principalId = requireNotNull(principal)
    // A pending plan draft takes precedence over a return draft, matching how the screen picks the
    // command id.
    if (planDraft != null) {
        journeySubmit(
            server, scope, identity, account, principalId, accounts, journal, api, lease, entry, loaded,
            checkedCommandId, context, notice, message, response, returnRead, planDraft, null,
        )
    } else {
        // requireNotNull(draft) holds whenever the screen's guard showed this dialog, because one
        // of the two drafts exists.
        cancelReturn(
            requireNotNull(draft), server, scope, identity, account, principalId, accounts, checkedCommandId,
            journal, lease, entry, loaded, api, context, notice, message, response, returnRead,
        )
    }
}

/** Sends a recorded cancellation, stores its outcome and reads the journey again. */
internal suspend fun sendCancellation(
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String,
    accounts: MobileCustodyJournal,
    journal: MobileJourneyJournal,
    api: MobileCustodyApi,
    lease: JourneyScreenLease,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    missingCommand: MutableState<String?>,
    context: Context,
    notice: MutableState<String?>,
    success: MutableState<String?>,
    response: MutableState<MobileJourneyResponse?>,
    returnRead: MutableState<MobileReturnRead?>,
    draft: MobileReturnCancelDraft,
) {
    // The account is checked again before sending, so a token changed since the tap is refused.
    val active = currentAccount(server, scope, identity, account, principal, accounts)
    // Exactly one stored attempt must hold this cancellation's original draft, and it must carry
    // this exact cancellation draft.
    val attempt = requireNotNull(
        readLocal(journal, scope, principal)?.returnAttempts?.singleOrNull { it.draft == draft.original },
    )
    require(attempt.cancellationDraft == draft)
    // The server answers either that the request was cancelled or that it had already run. Both
    // outcomes are saved against the original draft.
    val outcome = withContext(Dispatchers.IO) { api.cancelReturn(active.token, draft) }
    withContext(Dispatchers.IO) { journal.saveReturnCancellation(draft.original, outcome.raw) }
    // Republishing makes the screen show the stored outcome before the notice text is chosen.
    publishLocal(lease, journal, scope, principal, entry, loaded)
    // The checked command id is cleared, so the cleanup and resend buttons tied to it disappear.
    missingCommand.value = null
    // CANCELLED means the original never ran and a new request may be made. Any other status is
    // reported as already executed with its receipt restored.
    success.value = if (outcome.status == MobileReturnCancelStatus.CANCELLED) {
        "실행되지 않은 요청을 정리했습니다. 새 요청을 만들 수 있습니다."
    } else {
        "서버가 이미 실행한 요청입니다. 원래 영수증을 복구했습니다."
    }
    // A full journey refresh follows, so the server's plan and return state catch up with the new
    // outcome.
    launchJourneyRefresh(server, scope, identity, account, principal, accounts, lease, journal, entry, loaded, api, response, returnRead)
}

/**
 * Runs a GPS step at once when fine location is already granted. Otherwise it records the action
 * and the PERMISSION marker and opens the prompt, and onJourneyPermissionsResult runs the step
 * later.
 */
private fun requestJourneyGps(
    action: JourneyPermissionAction,
    busy: Boolean,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    pendingLaunch: MutableState<String?>,
    permissionAction: MutableState<JourneyPermissionAction?>,
    run: () -> Unit,
) {
    // Busy is the value from the last composition, so a tap during busy work does nothing.
    if (busy) return
    if (hasFinePermission(context)) {
        run()
        return
    }
    // Both are set before launch so the result callback can match them. While permissionAction is
    // set, busy and work block other steps.
    permissionAction.value = action
    pendingLaunch.value = PERMISSION_LAUNCH
    // Fine and coarse are requested together. Only a fine grant lets the step proceed.
    permissionLauncher.launch(
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
    )
}

/** Pauses return GPS after the queued fixes are confirmed, then reads the journey again. */
internal fun pauseJourneyGps(
    context: Context,
    session: MobileReturnSession,
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String?,
    accounts: MobileCustodyJournal,
    notice: MutableState<String?>,
    lease: JourneyScreenLease,
    journal: MobileJourneyJournal,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    api: MobileCustodyApi,
    response: MutableState<MobileJourneyResponse?>,
    returnRead: MutableState<MobileReturnRead?>,
    coroutine: CoroutineScope,
    working: MutableState<Boolean>,
    externalBusy: State<Boolean>,
    permissionAction: MutableState<JourneyPermissionAction?>,
    scanSession: MutableState<MobileReturnSession?>,
) = work(lease, coroutine, working, externalBusy, permissionAction, scanSession, notice, journal, scope, principal, entry, loaded) {
    // The pause goes through finishReturnTracking with a checked principal. A null principal
    // becomes work's failure notice.
    finishReturnTracking(
        context, session, server, scope, identity, account, requireNotNull(principal), accounts, notice, lease,
        journal, entry, loaded, api, response, returnRead,
    )
}

/** Opens the QR scanner for origin A; the result arrives in onJourneyScanResult. */
internal fun scanJourneyDestination(
    session: MobileReturnSession,
    busy: Boolean,
    scanLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    notice: MutableState<String?>,
    pendingLaunch: MutableState<String?>,
    scanSession: MutableState<MobileReturnSession?>,
) {
    // Ignored while busy. Otherwise the notice is cleared, so an earlier QR error does not linger
    // during the scan.
    if (busy) return
    notice.value = null
    // The session is held while the scanner is open, which keeps busy true and lets
    // onJourneyScanResult know which session to verify.
    scanSession.value = session
    pendingLaunch.value = SCAN_LAUNCH
    // The scanner is opened with purpose "STATION", the scan of origin A's QR.
    scanLauncher.launch(
        Intent(context, QrScannerActivity::class.java).putExtra(QrScannerActivity.EXTRA_PURPOSE, "STATION"),
    )
}

/**
 * Finishes the return for this session through work. The argument list differs from this
 * function's own, so the call inside resolves to the other finishJourneyReturn overload, which
 * receives a checked principal.
 */
internal fun finishJourneyReturn(
    session: MobileReturnSession,
    context: Context,
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String?,
    accounts: MobileCustodyJournal,
    journal: MobileJourneyJournal,
    lease: JourneyScreenLease,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    api: MobileCustodyApi,
    checkedCommandId: MutableState<String?>,
    notice: MutableState<String?>,
    message: MutableState<String?>,
    response: MutableState<MobileJourneyResponse?>,
    returnRead: MutableState<MobileReturnRead?>,
    coroutine: CoroutineScope,
    working: MutableState<Boolean>,
    externalBusy: State<Boolean>,
    permissionAction: MutableState<JourneyPermissionAction?>,
    scanSession: MutableState<MobileReturnSession?>,
) = work(lease, coroutine, working, externalBusy, permissionAction, scanSession, notice, journal, scope, principal, entry, loaded) {
    // Calls the other overload, which takes eighteen arguments and a non-null principal.
    finishJourneyReturn(
        session, context, server, scope, identity, account, requireNotNull(principal), accounts, journal, lease,
        entry, loaded, api, checkedCommandId, notice, message, response, returnRead,
    )
}

/** The resend dialog's confirm button: sends the stored return request again under its number. */
@Composable
internal fun JourneyCommandConfirmButton(
    lease: JourneyScreenLease,
    externalBusyState: State<Boolean>,
    coroutine: CoroutineScope,
    scope: CustodyDraftScope,
    principal: String?,
    server: ServerConfig,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    accounts: MobileCustodyJournal,
    command: MobileReturnCommandDraft,
    context: Context,
    externalBusy: Boolean,
    confirmCommand: MutableState<MobileReturnCommandDraft?>,
    checkedCommandId: MutableState<String?>,
    journal: MobileJourneyJournal,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    api: MobileCustodyApi,
    notice: MutableState<String?>,
    message: MutableState<String?>,
    response: MutableState<MobileJourneyResponse?>,
    returnRead: MutableState<MobileReturnRead?>,
    working: MutableState<Boolean>,
    permissionAction: MutableState<JourneyPermissionAction?>,
    scanSession: MutableState<MobileReturnSession?>,
) = ReturnCommandConfirmButton(command, confirmCommand, working, externalBusy) { draft ->
    work(lease, coroutine, working, externalBusyState, permissionAction, scanSession, notice, journal, scope, principal, entry, loaded) {
        // The plan draft is null and the resent return draft is passed, so journeySubmit takes the
        // return path under the draft's original command id.
        journeySubmit(
            server, scope, identity, account, requireNotNull(principal), accounts, journal, api, lease, entry, loaded,
            checkedCommandId, context, notice, message, response, returnRead, null, draft,
        )
    }
}
