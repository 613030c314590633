/*
 * Shows a card of earlier deliveries that still need recovery and runs each recovery step:
 * rescanning the station QR and saving the proof, completing a delivery with the server, checking
 * the locations kept for a completed delivery, queueing or purging a blocked internal move, and
 * resuming GPS tracking. DeliveryRecoveryPanel builds a DeliveryRecoveryConnectionGuard from the
 * server, organization and device, and keys the content on it, so a new connection starts with
 * fresh state. DeliveryRecoveryContent loads records on the IO dispatcher. Every background job
 * takes a ticket from beginRead and applies its result only while canApplyRead accepts that ticket
 * for the current guard. Jobs that touch records first enter CustodyUpdateAdmission work and close
 * it when they finish. The panel's mutable states are passed by reference into the helper
 * functions, which read and write them under the same connection checks.
 */
package com.dorvonor.carrier.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.dorvonor.carrier.QrScannerActivity
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.RecoverableDelivery
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.data.TrackingApiOutcome
import com.dorvonor.carrier.data.StationVerificationScope
import com.dorvonor.carrier.data.TrackingResumeResult
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import com.dorvonor.carrier.tracking.TrackingRuntime
import com.dorvonor.carrier.update.CustodyUpdateAdmission
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Binds the recovery content to one connection. A new guard is made whenever the trimmed server
 * URL, the organization ID or the device ID changes, and everything below is keyed on that guard.
 */
@Composable
fun DeliveryRecoveryPanel(
    server: ServerConfig,
    organizationId: String,
    deviceId: String,
    activeSession: TrackingSession?,
    refreshKey: Int,
    onProofSaved: (VerifiedStationArrivalProof) -> Unit,
    onResumeTracking: ((TrackingRunConfig) -> Unit)? = null,
    sharedJournal: MobileCustodyJournal? = null
) {
    // Used only as a remember key. A base URL with a trailing slash and the same URL without one
    // give the same key, so the existing guard is kept. The guard itself is still built from
    // server.baseUrl as given.
    val resolvedServer = server.baseUrl.trimEnd('/')
    val connectionGuard = remember(
        resolvedServer,
        organizationId,
        deviceId,
    ) {
        DeliveryRecoveryConnectionGuard(
            serverOrigin = server.baseUrl,
            organizationId = organizationId,
            deviceId = deviceId,
        )
    }
    // Always holds the newest guard. Callbacks captured by an older composition compare their own
    // guard with it through currentConnection, and drop work that belongs to a replaced
    // connection.
    val currentConnectionGuard by rememberUpdatedState(connectionGuard)
    // Compose disposes this effect and starts it again each time the guard instance changes, and
    // disposes it when the panel leaves composition.
    DisposableEffect(connectionGuard) {
        ConnectionDisposeResult(connectionGuard)
    }
    // A new guard resets the content's state.
    key(connectionGuard) {
        // The guard is passed both as a fixed value and as a lambda that reads the updated state.
        // The content uses the pair to tell whether it still belongs to the current connection.
        DeliveryRecoveryContent(
            config = server,
            organizationId = organizationId,
            deviceId = deviceId,
            session = activeSession,
            refreshKey = refreshKey,
            onProofSaved = onProofSaved,
            onResumeTracking = onResumeTracking,
            connection = connectionGuard,
            currentConnection = { currentConnectionGuard },
            sharedJournal = sharedJournal,
        )
    }
}

/**
 * Holds all panel state for one connection guard: the loaded records, the dialog targets, the scan
 * target and the shared flags. It launches the load, save, purge, completion and resume jobs that
 * update this state.
 */
@Composable
private fun DeliveryRecoveryContent(
    config: ServerConfig,
    organizationId: String,
    deviceId: String,
    session: TrackingSession?,
    refreshKey: Int,
    onProofSaved: (VerifiedStationArrivalProof) -> Unit,
    onResumeTracking: ((TrackingRunConfig) -> Unit)?,
    connection: DeliveryRecoveryConnectionGuard,
    currentConnection: () -> DeliveryRecoveryConnectionGuard,
    sharedJournal: MobileCustodyJournal?
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // Initializes the update admission once per application context, before any tryEnterWork call
    // below.
    remember(applicationContext) { CustodyUpdateAdmission.initialize(context.applicationContext) }
    // The store and the journals are remembered per context, so recomposition reuses the same
    // instances.
    val store = remember(context) { DeliveryRecoveryStore.encrypted(context) }
    val verificationJournal = remember(context) { StationVerificationJournal.encrypted(context) }
    // A shared journal passed in is used as it is. Only when none is passed does the panel open
    // its own encrypted journal.
    val admittedSharedJournal = remember(context.applicationContext, sharedJournal) {
        sharedJournal ?: MobileCustodyJournal.encrypted(context.applicationContext)
    }
    val scope = rememberCoroutineScope()
    // These updated states let earlier callbacks and coroutines read the newest config and the
    // newest organization/device pair. connectionUnchanged compares them with the values those
    // callbacks captured.
    val latestConfig = rememberUpdatedState(config)
    val latestIdentity = rememberUpdatedState(organizationId to deviceId)
    var deliveries by remember { mutableStateOf<List<RecoverableDelivery>>(emptyList()) }
    var verificationRequests by remember {
        mutableStateOf<List<PendingStationVerification>>(emptyList())
    }
    // Set from the third loaded value. When true, the card shows the notice about an older
    // internal automatic-recovery record.
    var legacyDelivery by remember { mutableStateOf(false) }
    // Bumping this counter reruns the load effect. The save, purge and completion paths bump it
    // after they change stored records.
    var loadAttempt by remember { mutableIntStateOf(0) }
    // True while the scanner is open or a proof save or completion is running. While it is set,
    // the buttons are disabled and a new scan target is dropped. It is also passed to beginResume
    // as its resume-in-progress flag, so no resume starts during that work.
    val saveLaunchedState = remember { mutableStateOf(false) }
    var saveLaunchedForConnection by saveLaunchedState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    // The resume steps (beginResume) write only text into it.
    @Suppress("UNCHECKED_CAST")
    val resumeMessage = messageState as MutableState<String>
    // Setting a scope here opens the station QR scanner through the scan effect. The effect and
    // the result callback both clear it again.
    var scanTarget by remember { mutableStateOf<StationVerificationScope?>(null) }
    // The delivery shown in the completion dialog. The dialog appears only while the checks on
    // deliveryDialogTarget pass.
    var confirmDeliveryTarget by remember { mutableStateOf<RecoverableDelivery?>(null) }
    val confirmResumeState = remember { mutableStateOf<RecoverableDelivery?>(null) }
    var confirmResumeTarget by confirmResumeState
    // The run config that waits for the permission answer. handlePendingConfigMap takes it and
    // clears it.
    val resumeAfterPermissionState = remember { mutableStateOf<TrackingRunConfig?>(null) }
    var resumeAfterPermission by resumeAfterPermissionState
    // Becomes true only after a read for this guard succeeds. A purge or completion sets it back
    // to false until the reload finishes, which hides the records and dialogs in the meantime.
    val recordsVerifiedState = remember { mutableStateOf(false) }
    var recordsVerifiedForConnection by recordsVerifiedState
    // Set by a failed read. While it is true, the records and any dialog built on them stay
    // hidden, even if older lists are still held.
    val readFailedState = remember { mutableStateOf(false) }
    var readFailed by readFailedState
    // Starting a tracking session clears any leftover recovery message.
    LaunchedEffect(session) { if (session != null) message = null }

    // Reloads when the server, the identity, the active session, refreshKey, loadAttempt or the
    // shared journal changes.
    LaunchedEffect(
        config.baseUrl,
        organizationId,
        deviceId,
        session,
        refreshKey,
        loadAttempt,
        admittedSharedJournal,
    ) {
        // A composition of a replaced guard does not start a read.
        if (!connection.isCurrent(currentConnection())) return@LaunchedEffect
        // The ticket identifies this read. Its result is applied only while canApplyRead accepts
        // the ticket for the current guard.
        val loadTicket = connection.beginRead()
        readFailed = false
        // A null result means an update install holds admission. The check below then throws, and
        // the catch shows the update message instead of the read-failure message.
        val workResource: AutoCloseable? = CustodyUpdateAdmission.tryEnterWork()
        try {
            check(workResource != null) {
                "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
            }
            // loadRecoveryState returns three values, used below as the recoverable deliveries,
            // the pending station verifications and the legacy-record flag.
            val loaded = withContext(Dispatchers.IO) {
                loadRecoveryState(
                    mobileJournal = admittedSharedJournal,
                    store = store,
                    server = config,
                    organizationId = organizationId,
                    deviceId = deviceId,
                    stationJournal = verificationJournal
                )
            }
            // Results of a read started for a replaced connection are discarded.
            if (connection.canApplyRead(loadTicket, currentConnection())) {
                deliveries = loaded.first
                verificationRequests = loaded.second
                legacyDelivery = loaded.third
                // Records are shown only once this flag is set for the current guard.
                recordsVerifiedForConnection = true
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown before the generic catch. Leaving composition or a key
            // change therefore does not count as a failed read and clears nothing.
            throw error
        } catch (_: Exception) {
            // Hide every record and pending dialog until a later read succeeds.
            if (connection.canApplyRead(loadTicket, currentConnection())) {
                deliveries = emptyList()
                verificationRequests = emptyList()
                legacyDelivery = false
                // A waiting resume and a scan target are cleared as well, so no action started
                // earlier continues on records that could not be read.
                confirmDeliveryTarget = null
                confirmResumeTarget = null
                resumeAfterPermission = null
                scanTarget = null
                recordsVerifiedForConnection = false
                readFailed = true
                // The message depends on whether admission was granted: a null workResource means
                // the read never ran.
                message = if (workResource == null) {
                    "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
                } else {
                    "이전 배송 복구 정보를 읽지 못했습니다. 데이터를 지우지 말고 관리자에게 알려 주세요."
                }
            }
        } finally {
            // Releases the admission whether the read succeeded, failed or was cancelled.
            workResource?.close()
        }
    }

    // Requests the location permissions. The callback does not look at the granted map; it hands
    // the pending run config to handlePendingConfigMap.
    val notificationPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { given ->
        // The resume waiting for this answer goes through beginResume, which checks everything again
        // and says so when precise location is still missing.
        handlePendingConfigMap(
            resumeAfterPermissionState, connection, onResumeTracking, context, currentConnection, recordsVerifiedState,
            readFailedState, organizationId, deviceId, latestConfig, latestIdentity, saveLaunchedState, resumeMessage, given,
        )
    }
    // Receives the scanner result. The flag is read and cleared first, so a result that arrives
    // when this panel did not open the scanner is ignored.
    val saveLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val wasLaunched = saveLaunchedForConnection
        saveLaunchedForConnection = false
        if (!wasLaunched) return@rememberLauncherForActivityResult
        // The scan result is used only when the captured config and identity still match the
        // latest ones, no tracking session is active and the guard is still current.
        val canReadScanResult = deliveryRecoveryContentConnectionUnchanged(
            connection = connection,
            currentConnection = currentConnection,
            config = config,
            organizationId = organizationId,
            deviceId = deviceId,
            latestConfig = latestConfig,
            latestIdentity = latestIdentity
        ) && connection.isCurrent(currentConnection())
        // The station QR scanned for the chosen earlier delivery (QrScannerActivity); if the
        // connection check fails, it is not read.
        val target = scanTarget
        // The target is cleared in every case, so the scan effect does not open the scanner again.
        scanTarget = null
        // The payload is trimmed, and a blank payload counts as missing. A result code other than
        // RESULT_OK gives no token.
        val qrToken = if (canReadScanResult && result.resultCode == Activity.RESULT_OK) {
                result.data?.getStringExtra(QrScannerActivity.EXTRA_PAYLOAD)?.trim()?.takeIf { it.isNotBlank() }
            } else null
        if (qrToken == null || target == null) return@rememberLauncherForActivityResult
        // The flag is set again for the save. This keeps the buttons disabled until the finally
        // block clears it.
        val saveTicket = connection.beginRead()
        saveLaunchedForConnection = true
        scope.launch {
            val saveCustodyResource: AutoCloseable? = CustodyUpdateAdmission.tryEnterWork()
            try {
                // Throws when no admission was granted. The catch then shows the update message
                // instead of the save-failed message.
                check(saveCustodyResource != null) {
                    "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
                }
                // The save runs on the IO dispatcher. Its outcome is applied only under the save
                // ticket.
                val proof = withContext(Dispatchers.IO) {
                    saveStationArrivalProof(
                        legacyStore = store,
                        config = config,
                        organizationId = organizationId,
                        deviceId = deviceId,
                        target = target,
                        qrToken = qrToken,
                        verificationJournal = verificationJournal
                    )
                }
                // On success the proof goes to onProofSaved, and loadAttempt is bumped so the list
                // reloads with the proof attached.
                if (connection.canApplyRead(saveTicket, currentConnection())) {
                    message = UserMessages.RECOVERY_PROOF_SAVED
                    onProofSaved(proof)
                    loadAttempt += 1
                }
            } catch (error: CancellationException) {
                // Cancellation shows no message. The finally block still releases the admission
                // and clears the flag.
                throw error
            } catch (_: Exception) {
                // Failures, including a rejected QR or a proof for another trip, are reported only
                // while the ticket still applies.
                if (connection.canApplyRead(saveTicket, currentConnection())) {
                    message = if (saveCustodyResource == null) {
                        "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
                    } else {
                        UserMessages.RECOVERY_PROOF_SAVE_FAILED
                    }
                }
            } finally {
                saveCustodyResource?.close()
                // Cleared in finally, so the buttons come back after success, failure or
                // cancellation.
                saveLaunchedForConnection = false
            }
        }
    }
    // A chosen scan target opens the station QR scanner once; its result arrives in saveLauncher.
    LaunchedEffect(scanTarget) {
        if (scanTarget == null) return@LaunchedEffect
        // While a save or scan is already running, the new target is dropped instead of opening a
        // second scanner.
        if (saveLaunchedForConnection) {
            scanTarget = null
            return@LaunchedEffect
        }
        // Set before the launch, so the result callback accepts the answer from this scanner.
        saveLaunchedForConnection = true
        saveLauncher.launch(
            Intent(context, QrScannerActivity::class.java).putExtra(QrScannerActivity.EXTRA_PURPOSE, "STATION")
        )
    }
    // Deliveries are shown only after a verified read for the current guard. Deliveries whose
    // scope names another connection, or whose session is the active one, are left out.
    val visibleDeliveries = if (
        deliveryRecoveryContentRecordsAvailable(
            connection = connection,
            currentConnection = currentConnection,
            readFailed = readFailed,
            recordsVerifiedForConnection = recordsVerifiedForConnection
        )
    ) {
        deliveries.filter {
            deliveryRecoveryContentMatches(connection, it.scope) && it.run.session != session
        }
    } else emptyList()
    // A verification request is shown only when it has a scope for this connection, no recoverable
    // delivery has the same fingerprint, and its session is not the active one. When a delivery
    // shares the fingerprint, that delivery's card covers the scope instead.
    val visibleVerificationRequests = if (
        deliveryRecoveryContentRecordsAvailable(
            connection = connection,
            currentConnection = currentConnection,
            readFailed = readFailed,
            recordsVerifiedForConnection = recordsVerifiedForConnection
        )
    ) {
        verificationRequests.filter { request ->
            val requestScope = request.scope ?: return@filter false
            deliveryRecoveryContentMatches(connection, requestScope) &&
                deliveries.none { it.scope.fingerprint() == request.scopeFingerprint } &&
                requestScope.session() != session
        }
    } else emptyList()
    // The card appears only for the current guard, and only when there is something to show; a
    // message on its own is enough.
    if (
        connection.isCurrent(currentConnection()) && (
        visibleDeliveries.isNotEmpty() || visibleVerificationRequests.isNotEmpty() ||
            legacyDelivery || message != null
        )
    ) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text = "복구가 필요한 배송",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onTertiaryContainer
                )
                // The legacy notice comes from the last successful read and is shown even when no
                // record list is visible.
                if (legacyDelivery) {
                    Text(
                        text = "이전 버전의 내부 자동 복구 기록이 남아 있습니다. 데이터를 지우지 말고 관리자에게 알려 주세요.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                visibleDeliveries.forEach { delivery ->
                        Text(
                            text = "진행 중 negotiatedId=${delivery.scope.fingerprint()}",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                visibleVerificationRequests.forEach { request ->
                    val stationNegotiatedId = request.scope!!.fingerprint()
                    // A request blocked by an atomic purge offers the internal-queue action. Any
                    // other request offers the station QR rescan.
                    val uncertain = request.blockedByAtomicPurge
                    Text(
                        text = if (uncertain) {
                            "내부 이동이 확인 중 차단됨 negotiatedId=$stationNegotiatedId"
                        } else {
                            "배송 완료 확인 필요 negotiatedId=$stationNegotiatedId"
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        text = if (uncertain) {
                            UserMessages.RECOVERY_INTERNAL_BLOCKED
                        } else {
                            "내부 복구 큐는 작업 ID 없이 보관되었습니다. OCR로 작업 ID를 다시 입력하지 않습니다."
                        },
                        style = MaterialTheme.typography.bodySmall
                    )
                    if (uncertain) {
                        // Enabled only while the update admission accepts new work.
                        Button(
                            enabled = CustodyUpdateAdmission.isAvailableForNewWork(),
                            onClick = {
                                val target = request.scope
                                val inputsChanged = !deliveryRecoveryContentConnectionUnchanged(
                                    connection = connection,
                                    currentConnection = currentConnection,
                                    config = config,
                                    organizationId = organizationId,
                                    deviceId = deviceId,
                                    latestConfig = latestConfig,
                                    latestIdentity = latestIdentity
                                )
                                val started = connection.isCurrent(currentConnection())
                                when {
                                // The checks run in this order: changed inputs give the credential
                                // message, a stale guard does nothing at all, and a missing scope
                                // gives the identity message.
                                inputsChanged -> message = UserMessages.RECOVERY_CREDENTIAL_CHANGED
                                !started -> Unit
                                target == null -> message = UserMessages.RECOVERY_IDENTITY_MISSING
                                else -> scope.launch {
                                    // The ticket is taken inside the coroutine, so the purge
                                    // result is applied only while this guard is still current.
                                    val purgeTicket = connection.beginRead()
                                    try {
                                        CustodyUpdateAdmission.initialize(context.applicationContext)
                                        val work = CustodyUpdateAdmission.tryEnterWork()
                                        try {
                                            // Without admission the purge does not run, and only
                                            // the update message is shown.
                                            if (work == null) {
                                                message =
                                                    "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
                                            } else {
                                                val updated = withContext(
                                                Dispatchers.IO
                                                ) {
                                                    // A request with a blank negotiated ID asks for the
                                                    // station verification to restart. A request that
                                                    // has an ID does not.
                                                    authorizeBlockedVerificationPurge(
                                                        verificationJournal,
                                                        store,
                                                    config,
                                                        organizationId,
                                                        deviceId,
                                                        target,
                                                        restartStationVerification =
                                                            request.requestedNegotiatedId
                                                                .isBlank()
                                                    )
                                                }
                                                if (connection.canApplyRead(
                                                        purgeTicket,
                                                        currentConnection()
                                                    )
                                                ) {
                                                    // Records stay hidden until the reload triggered
                                                    // here completes, because the purge may have changed
                                                    // the stored state.
                                                    recordsVerifiedForConnection = false
                                                    loadAttempt += 1
                                                    // A RESTART action shows the queued message. Any
                                                    // other action, or a null result, shows the purged
                                                    // message.
                                                    message =
                                                        if (updated?.action ==
                                                            BlockedVerificationAction.RESTART
                                                        ) {
                                                            UserMessages.RECOVERY_INTERNAL_QUEUED
                                                        } else {
                                                            UserMessages.RECOVERY_INTERNAL_PURGED
                                                        }
                                                }
                                            }
                                        } finally {
                                            // Closed in this inner finally, so the admission is
                                            // released even when the purge throws.
                                            work?.close()
                                        }
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (_: Exception) {
                                        // The failure message is shown only while the purge ticket
                                        // still applies.
                                        if (connection.canApplyRead(purgeTicket, currentConnection())) {
                                            message = UserMessages.RECOVERY_INTERNAL_UPDATE_FAILED
                                        }
                                    }
                                    }
                                }
                            }
                            ) {
                                Text("내부 이동 복구 큐 보관")
                            }
                    } else {
                        // Only sets the scan target. The scan effect turns it into a single
                        // scanner launch, and the result arrives in saveLauncher.
                        Button(
                            enabled = CustodyUpdateAdmission.isAvailableForNewWork(),
                            onClick = {
                                scanTarget = request.scope
                                message = null
                        }
                        ) {
                                Text("운송장 재스캔")
                        }
                    }
                    Button(
                        enabled = CustodyUpdateAdmission.isAvailableForNewWork(),
                        onClick = {
                            confirmDeliveryTarget = store.find(request.scope!!)
                            message = null
                    }
                    ) {
                            Text("배송 완료 확인")
                    }
                }
                // Each visible delivery gets its own card body after the verification requests.
                // The panel state is handed in as lambdas, so the body reads the newest values and
                // can set them.
                visibleDeliveries.forEach { delivery ->
                    deliveryRecoveryContentCardBody(
                        config = config,
                        organizationId = organizationId,
                        deviceId = deviceId,
                        delivery = delivery,
                        connection = connection,
                        currentConnection = currentConnection,
                        latestConfig = latestConfig,
                        latestIdentity = latestIdentity,
                        scope = scope,
                        store = store,
                        context = context,
                        saveLaunched = { saveLaunchedForConnection },
                        setSaveLaunched = { saveLaunchedForConnection = it },
                        saveLauncher = saveLauncher,
                        onResumeTracking = onResumeTracking,
                        onMessage = { value -> message = value },
                        onScan = { scanTarget = it },
                        onConfirmDelivery = { confirmDeliveryTarget = it },
                        onConfirmResume = { confirmResumeTarget = it }
                    )
                }
                // Shows the last panel message, if there is one, below all the cards.
                message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }

    // The dialog is shown only while the records are available, the target belongs to this
    // connection and the connection is unchanged. Otherwise the dialog is hidden, but
    // confirmDeliveryTarget stays set, so the dialog returns once these checks pass again.
    val deliveryDialogTarget =
        confirmDeliveryTarget?.takeIf {
            deliveryRecoveryContentRecordsAvailable(
            connection = connection,
            currentConnection = currentConnection,
            readFailed = readFailed,
            recordsVerifiedForConnection = recordsVerifiedForConnection
        ) && deliveryRecoveryContentMatches(connection, it.scope) &&
                deliveryRecoveryContentConnectionUnchanged(
                connection = connection,
                currentConnection = currentConnection,
                config = config,
                organizationId = organizationId,
                deviceId = deviceId,
                latestConfig = latestConfig,
                latestIdentity = latestIdentity
            )
        }
    if (deliveryDialogTarget != null) {
        AlertDialog(
            onDismissRequest = { confirmDeliveryTarget = null },
            confirmButton = {
                deliveryRecoveryContentConfirmDeliveryButton(
                    config = config,
                    organizationId = organizationId,
                    deviceId = deviceId,
                    connection = connection,
                    currentConnection = currentConnection,
                    latestConfig = latestConfig,
                    latestIdentity = latestIdentity,
                    scope = scope,
                    store = store,
                    target = deliveryDialogTarget,
                    clearTarget = { confirmDeliveryTarget = null },
                    readFailed = readFailed,
                    onRecordsChanged = {
                        recordsVerifiedForConnection = false
                        loadAttempt += 1
                    },
                    onMessage = { value -> message = value },
                    saveLaunched = { saveLaunchedForConnection },
                    setSaveLaunched = { saveLaunchedForConnection = it }
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmDeliveryTarget = null }) {
                    Text("취소")
                }
            },
            title = { Text("배송 완료 확인") },
            text = { Text("negotiatedId=${deliveryDialogTarget.scope.fingerprint()}") }
        )
    }
    // Applies the same three checks as the completion dialog to the resume target.
    val resumeDialogTarget =
        confirmResumeTarget?.takeIf {
            deliveryRecoveryContentRecordsAvailable(
            connection = connection,
            currentConnection = currentConnection,
            readFailed = readFailed,
            recordsVerifiedForConnection = recordsVerifiedForConnection
        ) && deliveryRecoveryContentMatches(connection, it.scope) &&
                deliveryRecoveryContentConnectionUnchanged(
                connection = connection,
                currentConnection = currentConnection,
                config = config,
                organizationId = organizationId,
                deviceId = deviceId,
                latestConfig = latestConfig,
                latestIdentity = latestIdentity
            )
        }
    if (resumeDialogTarget != null) {
        // The resume button receives the panel's states themselves rather than their values. Its
        // checks therefore see the values at click time, and beginResume can write the message.
        AlertDialog(
            onDismissRequest = { confirmResumeTarget = null },
            confirmButton = {
                resumeButton(
                    recoveryConnectionGuard = connection,
                    delivery = resumeDialogTarget,
                    config = config,
                    recoveryConnectionGuardProvider = currentConnection,
                    currentServerConfig = latestConfig,
                    currentStationPair = latestIdentity,
                    stationCode = organizationId,
                    stationLabel = deviceId,
                    context = context,
                    onStartTracking = onResumeTracking,
                    locationPermissionLauncher = notificationPermission,
                    pendingDeliveryState = confirmResumeState,
                    // recordsAvailable reads these two as (loaded, still loading).
                    nativeRuntimeLoadFailedState = recordsVerifiedState,
                    recordListLoadedState = readFailedState,
                    pendingLocationRequestState = saveLaunchedState,
                    toKoreanMessageErrorState = resumeMessage,
                    pendingTrackingConfigState = resumeAfterPermissionState
                )
            },
            dismissButton = { deliveryCancelButton(confirmResumeState) },
            title = ComposableSingletonsDeliveryRecoveryPanel.resumeSharingTitle,
            text = { deliveryDetailsText(resumeDialogTarget) }
        )
    }
}

/**
 * Thin read and write helpers for the panel states. Like the functions below, they take the state
 * objects themselves, so a write is seen by the composable that owns the state.
 */
private fun recoverableDeliveries(
    state: androidx.compose.runtime.MutableState<List<RecoverableDelivery>>
) = state.value

private fun pendingVerifications(
    state: androidx.compose.runtime.MutableState<List<PendingStationVerification>>
) = state.value

private fun readPanelFlag(state: androidx.compose.runtime.MutableState<Boolean>): Boolean = state.value

private fun writePanelFlag(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private val androidx.compose.runtime.MutableIntState.count: Int
    get() = intValue

/**
 * The flag that beginResume reads as resume-in-progress; beginResume refuses to resume while it is
 * true.
 */
private var androidx.compose.runtime.MutableState<Boolean>.resumeInProgress: Boolean
    get() = value
    set(value) { this.value = value }

private val androidx.compose.runtime.MutableState<String>.message: String
    get() = value

private val androidx.compose.runtime.MutableState<StationVerificationScope>.scope: StationVerificationScope
    get() = value

private val androidx.compose.runtime.MutableState<RecoverableDelivery?>.selected: RecoverableDelivery?
    get() = value

private val androidx.compose.runtime.MutableState<RecoverableDelivery?>.pending: RecoverableDelivery?
    get() = value

private val androidx.compose.runtime.MutableState<TrackingRunConfig?>.pendingConfig: TrackingRunConfig?
    get() = value

private fun readRecordsLoaded(
    state: androidx.compose.runtime.MutableState<Boolean>
): Boolean = state.value

private fun writeRecordsLoaded(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

private fun readRecordsLoading(
    state: androidx.compose.runtime.MutableState<Boolean>
): Boolean = state.value

private fun writeRecordsLoading(
    state: androidx.compose.runtime.MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * True only for the current guard with records loaded and not loading. The panel passes
 * recordsVerifiedForConnection as loaded and readFailed as loading, so a failed read always makes
 * this false.
 */
private fun recordsAvailable(
    guard: DeliveryRecoveryConnectionGuard,
    currentGuard: () -> DeliveryRecoveryConnectionGuard,
    loaded: MutableState<Boolean>,
    loading: MutableState<Boolean>
): Boolean = guard.isCurrent(currentGuard()) &&
    readRecordsLoaded(loaded) &&
    !readRecordsLoading(loading)

/**
 * Checks that a stored scope names the same server URL, organization and device as the guard.
 */
private fun scopeMatches(
    guard: DeliveryRecoveryConnectionGuard,
    scope: StationVerificationScope
): Boolean = guard.matches(
    scope.serverUrl,
    scope.organizationId,
    scope.deviceId
)

// The connection is unchanged while the guard is current, the server snapshot and
// identity pair still match, and no tracking session is active.
internal fun connectionUnchanged(
    guard: DeliveryRecoveryConnectionGuard,
    currentGuard: () -> DeliveryRecoveryConnectionGuard,
    serverUrl: String,
    organizationId: String,
    serverConfig: androidx.compose.runtime.State<ServerConfig>,
    connectionPair: androidx.compose.runtime.State<Pair<String, String>>,
    expectedServerConfig: ServerConfig
): Boolean {
    // The guard check comes first, so a replaced guard fails without reading the other states.
    if (!guard.isCurrent(currentGuard())) return false
    // expectedServerConfig is the config captured when the action was set up. sameServerSnapshot
    // compares it with the latest config held in the updated state.
    if (!guard.sameServerSnapshot(expectedServerConfig, readServerConfig(serverConfig))) return false
    // The latest pair must equal the two strings passed in. The callers pass the organization ID
    // and the device ID, in that order, into the parameters named serverUrl and organizationId.
    if (readStationPair(connectionPair) != serverUrl to organizationId) return false
    // An active tracking session, for any delivery at all, makes the connection count as changed.
    return TrackingRuntime.state.value.activeSession == null
}

/**
 * The last gate before tracking resumes, reached from the resume button and from the permission
 * callback. Each refusal writes one message and returns, so onResume is called at most once for
 * each call.
 */
private fun beginResume(
    guard: DeliveryRecoveryConnectionGuard,
    onResume: ((TrackingRunConfig) -> Unit)?,
    context: android.content.Context,
    currentGuard: () -> DeliveryRecoveryConnectionGuard,
    recordsLoaded: MutableState<Boolean>,
    recordsLoading: MutableState<Boolean>,
    serverUrl: String,
    organizationId: String,
    serverConfig: androidx.compose.runtime.State<ServerConfig>,
    connectionPair: androidx.compose.runtime.State<Pair<String, String>>,
    resumeInProgress: MutableState<Boolean>,
    message: MutableState<String>,
    runConfig: TrackingRunConfig
) {
    // Every failed check gives the same changed-connection message. This includes a proof save or
    // scan still running and a missing resume callback.
    if (!recordsAvailable(guard, currentGuard, recordsLoaded, recordsLoading) ||
        !guard.matches(runConfig) ||
        !connectionUnchanged(
            guard,
            currentGuard,
            serverUrl,
            organizationId,
            serverConfig,
            connectionPair,
            runConfig.server
        ) ||
        resumeInProgress.resumeInProgress ||
        onResume == null
    ) {
        writeText(message, "연결 또는 현재 배송이 변경되어 재개하지 않았습니다. 원래 배송을 다시 확인해 주세요.")
        return
    }
    // Checked again here because the permission answer may still leave precise location denied.
    // Coarse location alone does not let the resume start.
    if (ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        writeText(message, "도착 인증에 필요한 정확한 위치 권한을 허용한 뒤 다시 재개해 주세요. GPS는 시작하지 않았습니다.")
        return
    }
    // The message is written before onResume receives the run config.
    writeText(message, "서버 기록과 미전송 기록을 먼저 확인합니다. 완료된 배송이거나 미확정 요청이 있으면 GPS를 켜지 않습니다.")
    onResume(runConfig)
}

// Permission result callback: consumes the pending run config and resumes with it if one was set.
internal fun handlePendingConfigMap(
    pendingConfig: MutableState<TrackingRunConfig?>,
    guard: DeliveryRecoveryConnectionGuard,
    onResume: ((TrackingRunConfig) -> Unit)?,
    context: Context,
    currentGuard: () -> DeliveryRecoveryConnectionGuard,
    recordsLoaded: MutableState<Boolean>,
    recordsLoading: MutableState<Boolean>,
    serverUrl: String,
    organizationId: String,
    serverConfig: State<ServerConfig>,
    connectionPair: State<Pair<String, String>>,
    resumeInProgress: MutableState<Boolean>,
    message: MutableState<String>,
    result: Map<*, *>
) {
    // The config is taken and cleared before the resume, so a second permission answer finds
    // nothing and cannot resume twice.
    val runConfig = pendingConfig.value
    pendingConfig.value = null
    // A permission answer that arrives with no pending config is ignored.
    if (runConfig != null) {
        beginResume(
            guard,
            onResume,
            context,
            currentGuard,
            recordsLoaded,
            recordsLoading,
            serverUrl,
            organizationId,
            serverConfig,
            connectionPair,
            resumeInProgress,
            message,
            runConfig
        )
    }
}

// Checks the locations recorded before a delivery was completed, without starting GPS sharing.
private fun reconcileCompleted(
    config: ServerConfig,
    deliveryConnection: DeliveryRecoveryConnectionGuard,
    scope: CoroutineScope,
    currentDeliveryConnection: () -> DeliveryRecoveryConnectionGuard,
    custodyRecordsLoaded: MutableState<Boolean>,
    custodyRecordsChecked: MutableState<Boolean>,
    operationInFlight: MutableState<Boolean>,
    deliveryOrganizationId: String,
    deliveryDeviceId: String,
    deliveryServer: State<ServerConfig>,
    deliveryIdentity: State<Pair<String, String>>,
    actionMessage: MutableState<String>,
    deliveryRecoveryStore: DeliveryRecoveryStore,
    stationVerificationJournal: StationVerificationJournal,
    context: Context,
    stateEpoch: MutableIntState,
    candidate: RecoverableDelivery
) {
    // Returns without a message when the records are unavailable, another check is running, the
    // connection has changed, a tracking session is active, or the scope names another connection.
    if (
        !recordsAvailable(
            deliveryConnection,
            currentDeliveryConnection,
            custodyRecordsLoaded,
            custodyRecordsChecked
        ) ||
        readPanelFlag(operationInFlight) ||
        !connectionUnchanged(
            deliveryConnection,
            currentDeliveryConnection,
            deliveryOrganizationId,
            deliveryDeviceId,
            deliveryServer,
            deliveryIdentity,
            config
        ) ||
        !scopeMatches(deliveryConnection, candidate.scope)
    ) return
    // A run that cannot be given the current credential returns without a message.
    val runScopedConfig = deliveryConnection
        .withCurrentCredential(candidate.run, config) ?: return
    // Without admission the check does not start, and the card shows the update message.
    val custodyWorkAdmission = CustodyUpdateAdmission.tryEnterWork()
    if (custodyWorkAdmission == null) {
        writeText(
            actionMessage,
            "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
        )
        return
    }
    // Set before the launch, so a second tap returns early until the finally block clears the
    // flag.
    writePanelFlag(operationInFlight, true)
    writeText(actionMessage, "완료 전 기록한 위치만 대조합니다. GPS 위치 공유는 시작하지 않습니다.")
    scope.launch {
        try {
            val result = withContext(Dispatchers.IO) {
                // A custody run is reconciled through its actor-bound transport.
                val custodyJournal = MobileCustodyJournal.encrypted(context.applicationContext)
                // The custody path runs when any stored shipment matches the run config. Otherwise
                // the tracking reconciliation runs with the store and the station journal.
                if (custodyJournal.state().shipments.any { MobileCustodyJournal.matches(it.scope, runScopedConfig) }) {
                    reconcileReceivedLocations(custodyJournal, context, runScopedConfig)
                } else reconcileTracking(
                    store = deliveryRecoveryStore,
                    journal = stationVerificationJournal,
                    context = context,
                    run = runScopedConfig,
                    snapshot = config,
                    connection = deliveryConnection,
                    currentConnection = currentDeliveryConnection,
                    organizationId = deliveryOrganizationId,
                    deviceId = deliveryDeviceId,
                    currentServer = deliveryServer,
                    currentIdentity = deliveryIdentity
                )
            }
            // The result message is written only if the connection is still unchanged. The error
            // message below is written without that check.
            if (connectionUnchanged(
                    deliveryConnection,
                    currentDeliveryConnection,
                    deliveryOrganizationId,
                    deliveryDeviceId,
                    deliveryServer,
                    deliveryIdentity,
                    config
                )
            ) {
                writeText(
                    actionMessage,
                    when (result) {
                        is TrackingResumeResult.Delivered -> result.message
                        is TrackingResumeResult.Blocked -> result.message
                        is TrackingResumeResult.Ready -> "GPS 재개 없이 기록만 확인합니다."
                    }
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            writeText(actionMessage, "완료 전 위치 기록을 읽지 못했습니다. 미확정 기록을 보존했습니다.")
        } finally {
            writePanelFlag(operationInFlight, false)
            // Bumping the epoch makes the card count again the locations queued on the device.
            writeIntState(stateEpoch, stateEpoch.count + 1)
        }
    }.invokeOnCompletion { custodyWorkAdmission.close() }
}

// Helpers of the delivery recovery card: small state setters and getters and the
// composable content pieces (details text, resume and cancel buttons).
private fun clearSelectedDelivery(state: MutableState<RecoverableDelivery?>) {
    state.value = null
}

private fun clearActiveDelivery(state: MutableState<RecoverableDelivery?>) {
    state.value = null
}

@Composable
private fun deliveryDetailsText(delivery: RecoverableDelivery) {
    // A missing quantity prints as nothing and a missing unit as an empty string. With neither,
    // the cargo line ends in the separator followed by spaces.
    val description = delivery.run.destination.label +
        "\n${delivery.run.cargo.description} · ${delivery.run.cargo.quantity ?: ""} " +
        "${delivery.run.cargo.unit.orEmpty()}" +
        "\n운송 ${delivery.run.session.tripId}" +
        "\n\n기존 인증·완료·미전송 기록을 서버와 먼저 확인합니다. 재개 가능한 배송에 한해 지금부터 GPS를 다시 수집합니다. 끊겼던 시간의 위치를 만들어 넣지 않습니다."
    Text(description)
}

@Composable
private fun resumeButton(
    recoveryConnectionGuard: DeliveryRecoveryConnectionGuard,
    delivery: RecoverableDelivery,
    config: ServerConfig,
    recoveryConnectionGuardProvider: () -> DeliveryRecoveryConnectionGuard,
    currentServerConfig: State<ServerConfig>,
    currentStationPair: State<Pair<String, String>>,
    stationCode: String,
    stationLabel: String,
    context: Context,
    onStartTracking: ((TrackingRunConfig) -> Unit)?,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    pendingDeliveryState: MutableState<RecoverableDelivery?>,
    nativeRuntimeLoadFailedState: MutableState<Boolean>,
    recordListLoadedState: MutableState<Boolean>,
    pendingLocationRequestState: MutableState<Boolean>,
    toKoreanMessageErrorState: MutableState<String>,
    pendingTrackingConfigState: MutableState<TrackingRunConfig?>
) {
    // When the credential, records or connection check fails, the click only closes the dialog and
    // writes no message.
    TextButton(
        onClick = {
            val currentRecoveryConnectionGuard = recoveryConnectionGuard
            pendingDeliveryState.value = null
            val recoveryConfig = currentRecoveryConnectionGuard.withCurrentCredential(delivery.run, config)
            // Resume only with a current credential, available records and an unchanged connection;
            // without location permission the config is kept until the permission result arrives.
            if (
                recoveryConfig != null &&
                recordsAvailable(
                    currentRecoveryConnectionGuard,
                    recoveryConnectionGuardProvider,
                    nativeRuntimeLoadFailedState,
                    recordListLoadedState
                ) &&
                connectionUnchanged(
                    currentRecoveryConnectionGuard,
                    recoveryConnectionGuardProvider,
                    stationCode,
                    stationLabel,
                    currentServerConfig,
                    currentStationPair,
                    config
                )
            ) {
                // Without precise location, the config waits in pendingTrackingConfigState and the
                // permission callback resumes with it. When precise location is already granted,
                // beginResume runs now.
                val needsPermission =
                    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED
                if (needsPermission) {
                    pendingTrackingConfigState.value = recoveryConfig
                    // Both fine and coarse location are requested. beginResume later accepts only
                    // fine location.
                    locationPermissionLauncher.launch(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        )
                    )
                } else {
                    beginResume(
                        currentRecoveryConnectionGuard,
                        onStartTracking,
                        context,
                        recoveryConnectionGuardProvider,
                        nativeRuntimeLoadFailedState,
                        recordListLoadedState,
                        stationCode,
                        stationLabel,
                        currentServerConfig,
                        currentStationPair,
                        pendingLocationRequestState,
                        toKoreanMessageErrorState,
                        recoveryConfig
                    )
                }
            }
        }
    ) {
        resumeLabel()
    }
}

@Composable
private fun deliveryCancelButton(pendingDeliveryState: MutableState<RecoverableDelivery?>) {
    TextButton(onClick = { pendingDeliveryState.value = null }) { cancelLabel() }
}

private fun currentGuard(recoveryConnectionGuard: State<DeliveryRecoveryConnectionGuard>) =
    recoveryConnectionGuard.value

/**
 * Returns the dispose handler, which invalidates the guard when the effect is disposed.
 */
private fun guardDisposeEffect(
    recoveryConnectionGuard: DeliveryRecoveryConnectionGuard,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult = disposableEffectScope.onDispose {
    recoveryConnectionGuard.invalidate()
}

private fun readServerConfig(stateValue: State<ServerConfig>) = stateValue.value

private fun readStationPair(stateValue: State<Pair<String, String>>) = stateValue.value

private fun writeDeliveries(
    state: MutableState<List<RecoverableDelivery>>,
    deliveries: List<RecoverableDelivery>
) {
    state.value = deliveries
}

private fun writePendingVerifications(
    state: MutableState<List<PendingStationVerification>>,
    verifications: List<PendingStationVerification>
) {
    state.value = verifications
}

private fun writeIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun writeText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun writeVerificationScope(
    state: MutableState<StationVerificationScope>,
    scope: StationVerificationScope
) {
    state.value = scope
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.resumeLabel() =
    ComposableSingletonsDeliveryRecoveryPanel.resumeSharingAfterCheckLabel(this)

@Composable
private fun androidx.compose.foundation.layout.RowScope.cancelLabel() =
    ComposableSingletonsDeliveryRecoveryPanel.cancelResumeLabel(this)

/**
 * Same rule as recordsAvailable, applied to plain booleans: the current guard, a verified read and
 * no failed read.
 */
private fun deliveryRecoveryContentRecordsAvailable(
    connection: DeliveryRecoveryConnectionGuard,
    currentConnection: () -> DeliveryRecoveryConnectionGuard,
    readFailed: Boolean,
    recordsVerifiedForConnection: Boolean
): Boolean = connection.isCurrent(currentConnection()) && recordsVerifiedForConnection && !readFailed

/**
 * Passes the arguments in the order connectionUnchanged expects, with the organization ID and the
 * device ID in its first two string parameters.
 */
private fun deliveryRecoveryContentConnectionUnchanged(
    connection: DeliveryRecoveryConnectionGuard,
    currentConnection: () -> DeliveryRecoveryConnectionGuard,
    config: ServerConfig,
    organizationId: String,
    deviceId: String,
    latestConfig: State<ServerConfig>,
    latestIdentity: State<Pair<String, String>>
): Boolean = connectionUnchanged(
    connection,
    currentConnection,
    organizationId,
    deviceId,
    latestConfig,
    latestIdentity,
    config
)

private fun deliveryRecoveryContentMatches(
    connection: DeliveryRecoveryConnectionGuard,
    scope: StationVerificationScope
): Boolean = scopeMatches(connection, scope)

/**
 * One earlier delivery: its details, then the step it waits for. A delivered one shows its
 * completed-delivery card and the check of the locations kept on the phone; an undelivered one
 * offers the station QR scan when it has no proof, the completion when it has one, and resuming it.
 */
@Composable
private fun deliveryRecoveryContentCardBody(
    config: ServerConfig,
    organizationId: String,
    deviceId: String,
    delivery: RecoverableDelivery,
    connection: DeliveryRecoveryConnectionGuard,
    currentConnection: () -> DeliveryRecoveryConnectionGuard,
    latestConfig: State<ServerConfig>,
    latestIdentity: State<Pair<String, String>>,
    scope: CoroutineScope,
    store: DeliveryRecoveryStore,
    context: Context,
    saveLaunched: () -> Boolean,
    setSaveLaunched: (Boolean) -> Unit,
    saveLauncher: ManagedActivityResultLauncher<Intent, androidx.activity.result.ActivityResult>,
    onResumeTracking: ((TrackingRunConfig) -> Unit)?,
    onMessage: (String?) -> Unit,
    onScan: (StationVerificationScope) -> Unit,
    onConfirmDelivery: (RecoverableDelivery) -> Unit,
    onConfirmResume: (RecoverableDelivery) -> Unit
) {
    deliveryDetailsText(delivery)
    // A delivered record draws only the completed-delivery card and returns. The buttons below are
    // for undelivered deliveries only.
    if (delivery.deliveredAtEpochMillis != null) {
        // These states are keyed on the scope, so each delivery keeps its own expanded state, busy
        // flag, message and epoch.
        val expanded = remember(delivery.scope) { mutableStateOf(false) }
        val busy = remember(delivery.scope) { mutableStateOf(false) }
        // loaded stays true and reloading stays false, so the records check in reconcileCompleted
        // depends only on whether the guard is current.
        val loaded = remember(delivery.scope) { mutableStateOf(true) }
        val reloading = remember(delivery.scope) { mutableStateOf(false) }
        val actionMessage = remember(delivery.scope) { mutableStateOf("") }
        val epoch = remember(delivery.scope) { mutableIntStateOf(0) }
        // The journal is remembered per context and passed on to the tracking reconciliation.
        val journal = remember(context) { StationVerificationJournal.encrypted(context) }
        // Counted again whenever the epoch changes, which happens after each check. A failing
        // count shows 0.
        val queued = remember(epoch.intValue) { runCatching { countReceivedLocations(context) }.getOrDefault(0) }
        // Both card actions run this same check, so restoring the completion and checking the
        // locations take one path.
        val check = {
            reconcileCompleted(
                config, connection, scope, currentConnection, loaded, reloading, busy, organizationId, deviceId,
                latestConfig, latestIdentity, actionMessage, store, journal, context, epoch, delivery,
            )
        }
        // A received custody run shows its RECEIVE receipt kept on this phone.
        val receipt = remember(delivery.scope) { runCatching { MobileCustodyJournal.encrypted(context).receiptFor(delivery.run) }.getOrNull() }
        // The item count falls back from the receipt's item IDs to the cargo quantity and then to
        // 0. For example, with no receipt and a quantity of 3, the card shows 3 items in 1 pack.
        // The journal ID falls back from the receipt to the completion ID and then to the trip ID.
        // selectedDeliveryTracking is false because deliveries of the active session were filtered
        // out earlier.
        CompletedDeliveryRecoveryCard(
            packs = receipt?.packCount ?: 1,
            items = receipt?.itemIds?.size ?: delivery.run.cargo.quantity?.toInt() ?: 0,
            journalId = receipt?.journalId ?: delivery.completion?.id ?: delivery.run.session.tripId,
            queuedOnDevice = queued,
            selectedDeliveryTracking = false,
            otherDeliveryTracking = TrackingRuntime.state.value.activeSession != null,
            expanded = expanded.value,
            busy = busy.value || saveLaunched(),
            onToggle = { expanded.value = !expanded.value },
            onRestoreCompletion = check,
            onCheckLocations = check,
        ) {
            // The card's trailing content shows the latest check message and stays empty while
            // that message is blank.
            if (actionMessage.value.isNotBlank()) Text(actionMessage.value, style = MaterialTheme.typography.bodySmall)
        }
        return
    }
    // Without a proof, the only step forward is a new station QR scan. With a proof, the
    // completion dialog opens.
    if (delivery.proof == null) {
        Button(
            enabled = !saveLaunched(),
            onClick = {
                onMessage(null)
                onScan(delivery.scope)
            },
            content = ComposableSingletonsDeliveryRecoveryPanel.recaptureStationQrLabel
        )
    } else {
        Button(
            enabled = !saveLaunched(),
            onClick = {
                onMessage(null)
                onConfirmDelivery(delivery)
            }
        ) { Text("물품 전달 완료 확인") }
    }
    // Resume is offered only while no save is running and a resume callback exists.
    androidx.compose.material3.OutlinedButton(
        enabled = !saveLaunched() && onResumeTracking != null,
        onClick = {
            onMessage(null)
            onConfirmResume(delivery)
        },
        content = ComposableSingletonsDeliveryRecoveryPanel.resumeDeliveryLabel
    )
}

/**
 * Completes an earlier delivery with its stored proof: the completion is prepared once in the store
 * (a retry reuses it), sent to the server and acknowledged. An expired or missing proof on the
 * server drops the stored proof, so the card asks for the station QR again.
 */
@Composable
private fun deliveryRecoveryContentConfirmDeliveryButton(
    config: ServerConfig,
    organizationId: String,
    deviceId: String,
    connection: DeliveryRecoveryConnectionGuard,
    currentConnection: () -> DeliveryRecoveryConnectionGuard,
    latestConfig: State<ServerConfig>,
    latestIdentity: State<Pair<String, String>>,
    scope: CoroutineScope,
    store: DeliveryRecoveryStore,
    target: RecoverableDelivery,
    clearTarget: () -> Unit,
    readFailed: Boolean,
    onRecordsChanged: () -> Unit,
    onMessage: (String?) -> Unit,
    saveLaunched: () -> Boolean,
    setSaveLaunched: (Boolean) -> Unit
) {
    // Every click clears the target first, so the dialog closes whether or not the completion
    // starts.
    TextButton(
        onClick = {
            clearTarget()
            val run = connection.withCurrentCredential(target.run, config)
            if (
                run == null || readFailed || saveLaunched() ||
                !deliveryRecoveryContentConnectionUnchanged(
                    connection, currentConnection, config, organizationId, deviceId, latestConfig, latestIdentity
                )
            ) {
                // All guard failures share this one message, including a failed read and a save
                // that is already running.
                onMessage(UserMessages.RECOVERY_CREDENTIAL_CHANGED)
                return@TextButton
            }
            val work = CustodyUpdateAdmission.tryEnterWork()
            if (work == null) {
                // Without admission the update-blocked message is shown and nothing is sent.
                onMessage(CustodyUpdateAdmission.BLOCKED_MESSAGE)
                return@TextButton
            }
            val ticket = connection.beginRead()
            setSaveLaunched(true)
            scope.launch {
                try {
                    val outcome = withContext(Dispatchers.IO) {
                        // Uses the current time in milliseconds. If the store prepares no
                        // completion, requireNotNull throws and the catch reports a failed check.
                        val prepared = store.prepareCompletion(target.scope, System.currentTimeMillis())
                        val command = requireNotNull(prepared.completion)
                        when (val result = completeRemotely(run, command)) {
                            is TrackingApiOutcome.Success -> {
                                // A success response that does not confirm this run, completion ID
                                // and proof ID throws and is reported as a failure, so nothing is
                                // acknowledged.
                                require(result.response.confirmsCompletion(run, command.id, command.proofId))
                                acknowledgeCompletion(store, prepared, result)
                                "배송 완료가 서버에 반영되었습니다. 완료 후 미전송 기록을 확인해 주세요."
                            }
                            is TrackingApiOutcome.Failure ->
                                if (result.code == "STATION_PROOF_EXPIRED" || result.code == "STATION_PROOF_REQUIRED") {
                                    // Only these two server codes drop the stored proof. Any other
                                    // failure keeps the completion request for a later retry.
                                    requireFreshProof(store, prepared)
                                    "${result.message} 현재 거점 QR을 다시 촬영해 주세요."
                                } else {
                                    "${result.message} 완료 요청은 보존했습니다."
                                }
                        }
                    }
                    // The outcome text is shown only while the ticket still applies.
                    if (connection.canApplyRead(ticket, currentConnection())) onMessage(outcome)
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    if (connection.canApplyRead(ticket, currentConnection())) {
                        onMessage("완료를 확인하지 못했습니다. 기록을 보존했으니 다시 시도해 주세요.")
                    }
                } finally {
                    work.close()
                    setSaveLaunched(false)
                    // Records are reloaded after every attempt, because the store may have changed
                    // even when the request failed.
                    onRecordsChanged()
                }
            }
        },
        content = ComposableSingletonsDeliveryRecoveryPanel.deliveredConfirmWithServerLabel
    )
}

/**
 * Verifies the scanned station QR for an earlier delivery's scope and attaches the proof to its
 * stored delivery; the journal keeps the request until the attachment succeeds. A QR the server
 * asks to replace is replaced once by the scanned one. Throws when the proof is not saved.
 */
private fun saveStationArrivalProof(
    legacyStore: DeliveryRecoveryStore,
    config: ServerConfig,
    organizationId: String,
    deviceId: String,
    target: StationVerificationScope,
    qrToken: String,
    verificationJournal: StationVerificationJournal
): VerifiedStationArrivalProof {
    // Throws when the scope names a different server, organization or device than the current
    // connection.
    require(target.matchesConnection(config.baseUrl, organizationId, deviceId))
    val client = StationApiClient()
    // The journal supplies the request to send for this scan. Its token may differ from the one
    // just scanned.
    var request = verificationJournal.requestForScan(target, qrToken)
    // send reads the request variable on each call, so after prepare below it sends the new
    // request.
    fun send() = client.verify(
        config.baseUrl, config.bearerToken, request.token, request.verificationId, target.session(), deviceId
    )
    var result = send()
    // Retries at most once: only when the server allows replacing the QR and the request used a
    // token other than the one just scanned.
    if (result is StationApiOutcome.Failure && result.permitsQrReplacement && request.token != qrToken) {
        request = verificationJournal.prepare(target, qrToken)
        result = send()
    }
    val proof = when (result) {
        is StationApiOutcome.Success -> result.value
        is StationApiOutcome.Failure -> {
            // A replaceable failure clears the request, so the next scan starts a new one. error
            // then throws with the server's message.
            if (result.permitsQrReplacement) verificationJournal.clear(request)
            error(result.message)
        }
    }
    // The returned proof must name the same organization, trip and session as the target;
    // otherwise it is not saved.
    require(
        proof.organizationId == target.organizationId && proof.tripId == target.tripId &&
            proof.sessionId == target.sessionId
    )
    // persistRecoveredProof must report success. A false result throws, and the caller then shows
    // the save-failed message.
    check(verificationJournal.persistRecoveredProof(request, proof, legacyStore))
    return proof
}
