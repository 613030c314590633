package com.dorvonor.carrier.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorvonor.carrier.QrScannerActivity
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileJourneyEntry
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileJourneyMode
import com.dorvonor.carrier.data.MobileJourneyPlanDraft
import com.dorvonor.carrier.data.MobileJourneyResponse
import com.dorvonor.carrier.data.MobileReturnCancelDraft
import com.dorvonor.carrier.data.MobileReturnCancelStatus
import com.dorvonor.carrier.data.MobileReturnCommandDraft
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.data.MobileReturnSession
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The journey screen's click and launcher handlers. Each one runs its step through [work], so a
 * tap is ignored while other work, a permission prompt or a QR scan is open, and a failure leaves
 * a notice and the local journal published again.
 */

private const val PERMISSION_LAUNCH = "PERMISSION"
private const val SCAN_LAUNCH = "SCAN"

/** Marks the screen visible while composed; leaving it drops any open prompt and the busy flag. */
internal fun DisposableEffectScope.holdJourneyScreen(
    lease: JourneyScreenLease,
    onBusyChanged: (Boolean) -> Unit,
    pendingLaunch: MutableState<String?>,
): DisposableEffectResult {
    lease.visible = true
    return onDispose {
        lease.visible = false
        pendingLaunch.value = null
        onBusyChanged(false)
    }
}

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
    if (pendingLaunch.value != PERMISSION_LAUNCH || action == null || !lease.visible) return
    pendingLaunch.value = null
    if (grants[Manifest.permission.ACCESS_FINE_LOCATION] != true && !hasFinePermission(context)) {
        notice.value = "정확한 위치 권한이 있어야 복귀 GPS를 공유할 수 있습니다."
        return
    }
    val principalId = principal ?: run {
        notice.value = "업무계정의 승인 정보를 먼저 확인해 주세요."
        return
    }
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
    if (pendingLaunch.value != SCAN_LAUNCH || session == null || !lease.visible) return
    pendingLaunch.value = null
    val token = result.data?.getStringExtra(QrScannerActivity.EXTRA_PAYLOAD)?.trim()
    if (result.resultCode != Activity.RESULT_OK || token.isNullOrEmpty()) {
        notice.value = "QR을 읽지 못했습니다. 출발지 A의 QR을 다시 촬영해 주세요."
        return
    }
    work(lease, coroutine, working, externalBusy, permissionAction, scanSession, notice, journal, scope, principal, entry, loaded) {
        runScanner(
            session, token, server, scope, identity, account, requireNotNull(principal), accounts, journal, api,
            lease, entry, loaded, checkedCommandId, context, notice, message, response, returnRead,
        )
    }
}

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
    val principalId = requireNotNull(principal)
    if (planDraft != null) {
        journeySubmit(
            server, scope, identity, account, principalId, accounts, journal, api, lease, entry, loaded,
            checkedCommandId, context, notice, message, response, returnRead, planDraft, null,
        )
    } else {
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
    val active = currentAccount(server, scope, identity, account, principal, accounts)
    val attempt = requireNotNull(
        readLocal(journal, scope, principal)?.returnAttempts?.singleOrNull { it.draft == draft.original },
    )
    require(attempt.cancellationDraft == draft)
    val outcome = withContext(Dispatchers.IO) { api.cancelReturn(active.token, draft) }
    withContext(Dispatchers.IO) { journal.saveReturnCancellation(draft.original, outcome.raw) }
    publishLocal(lease, journal, scope, principal, entry, loaded)
    missingCommand.value = null
    success.value = if (outcome.status == MobileReturnCancelStatus.CANCELLED) {
        "실행되지 않은 요청을 정리했습니다. 새 요청을 만들 수 있습니다."
    } else {
        "서버가 이미 실행한 요청입니다. 원래 영수증을 복구했습니다."
    }
    refresh(server, scope, identity, account, principal, accounts, lease, journal, entry, loaded, api, response, returnRead)
}

private fun requestJourneyGps(
    action: JourneyPermissionAction,
    busy: Boolean,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    pendingLaunch: MutableState<String?>,
    permissionAction: MutableState<JourneyPermissionAction?>,
    run: () -> Unit,
) {
    if (busy) return
    if (hasFinePermission(context)) {
        run()
        return
    }
    permissionAction.value = action
    pendingLaunch.value = PERMISSION_LAUNCH
    permissionLauncher.launch(
        arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
    )
}

internal fun startJourneyReturn(
    busy: Boolean,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String?,
    accounts: MobileCustodyJournal,
    lease: JourneyScreenLease,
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
    permissionAction: MutableState<JourneyPermissionAction?>,
    scanSession: MutableState<MobileReturnSession?>,
    pendingLaunch: MutableState<String?>,
) = requestJourneyGps(JourneyPermissionAction.START, busy, permissionLauncher, context, pendingLaunch, permissionAction) {
    beginReturn(
        context, server, scope, identity, account, principal ?: return@requestJourneyGps, accounts, lease, journal,
        entry, loaded, api, response, returnRead, shipment, checkedCommandId, notice, message, coroutine, working,
        externalBusy, permissionAction, scanSession,
    )
}

internal fun resumeJourneyGps(
    busy: Boolean,
    permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    context: Context,
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String?,
    accounts: MobileCustodyJournal,
    lease: JourneyScreenLease,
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
    permissionAction: MutableState<JourneyPermissionAction?>,
    scanSession: MutableState<MobileReturnSession?>,
    pendingLaunch: MutableState<String?>,
) = requestJourneyGps(JourneyPermissionAction.RESUME, busy, permissionLauncher, context, pendingLaunch, permissionAction) {
    resumeGps(
        context, server, scope, identity, account, principal ?: return@requestJourneyGps, accounts, journal, notice,
        lease, coroutine, working, externalBusy, permissionAction, scanSession, entry, loaded,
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
    if (busy) return
    notice.value = null
    scanSession.value = session
    pendingLaunch.value = SCAN_LAUNCH
    scanLauncher.launch(
        Intent(context, QrScannerActivity::class.java).putExtra(QrScannerActivity.EXTRA_PURPOSE, "STATION"),
    )
}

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
        journeySubmit(
            server, scope, identity, account, requireNotNull(principal), accounts, journal, api, lease, entry, loaded,
            checkedCommandId, context, notice, message, response, returnRead, null, draft,
        )
    }
}
