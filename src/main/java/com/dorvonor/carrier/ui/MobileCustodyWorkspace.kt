/*
 * Composes the delivery home's custody panel and the suspend steps its buttons run. Once a server
 * is configured, the panel reads the encrypted custody journal into a memory object keyed by
 * server, organization and device, then shows one of four workspaces: WORK, SHIPMENTS, AMMUNITION
 * or ACCOUNT. Every server step goes through the local `work` launcher, which allows one job at a
 * time and reloads the journal into memory when the job ends. The helpers below check the
 * journal's approved account, call MobileCustodyApi on the IO dispatcher, save each answer to the
 * journal and restore memory from it. A RECEIVE confirmation waits until TrackingRuntime reports
 * the run paused, and a saved receipt hands the run back and reads the shipment again.
 */
package com.dorvonor.carrier.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.QrScannerActivity
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAttempt
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileCustodyJson
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.data.MobileShipmentCatalog
import com.dorvonor.carrier.data.MobileShipmentPageDirection
import com.dorvonor.carrier.data.MobileShipmentPageJson
import com.dorvonor.carrier.data.MobileShipmentSummary
import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.SavedTrackingConfiguration
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.domain.BuildServerEndpoint
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import com.dorvonor.carrier.tracking.TrackingRuntime
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Label and text composables shared by the panel's buttons, dialogs and loading surface, passed as
 * button `content`, dialog `title` or `text`, or called directly.
 */
private val labels = ComposableSingletonsMobileCustodyPanelKt

/**
 * The delivery home's custody work: the approved work account (ACCOUNT), the shipments assigned
 * to it (SHIPMENTS), and the load or receive of the chosen shipment with its review, confirmation
 * and recovery (WORK). Every request and answer goes through the custody journal first.
 */
@Composable
fun MobileCustodyPanel(
    server: ServerConfig?,
    organizationId: String,
    deviceId: String,
    stationProof: VerifiedStationArrivalProof?,
    onPauseForReceipt: (TrackingRunConfig) -> Unit,
    onReceiptSaved: (TrackingRunConfig) -> Unit,
    onStopForRecovery: () -> Unit,
    onResume: (TrackingRunConfig) -> Unit,
    onVerifiedArrivalProof: (VerifiedStationArrivalProof) -> Unit,
    onPageNavigation: suspend () -> Unit = {},
) = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    SectionTitle("출고·인수")
    // Without a server the panel shows only the prerequisite text and returns before any state,
    // journal or launcher is remembered.
    if (server == null) {
        Text("서버 연결과 단말 승인을 마친 뒤 출고·인수 업무를 시작할 수 있습니다.")
        return@Column
    }
    val context = LocalContext.current
    val coroutine = rememberCoroutineScope()
    val runtime by TrackingRuntime.state.collectAsState()
    val memory = remember(server.baseUrl, organizationId, deviceId) {
        MobileCustodyPanelMemory(server.baseUrl.trimEnd('/'), organizationId, deviceId)
    }
    // Built from the application context, so the journal does not hold the current activity.
    val journal = remember { MobileCustodyJournal.encrypted(context.applicationContext) }
    // Rebuilt whenever the server configuration, organization or device changes.
    val api = remember(server, organizationId, deviceId) { MobileCustodyApi(server, organizationId, deviceId) }
    // `restoring` starts true, so the first frames show the checking surface until the initial
    // restore finishes.
    val restoring = remember(memory) { mutableStateOf(true) }
    val restoreFailed = remember(memory) { mutableStateOf(false) }
    val working = remember(memory) { mutableStateOf(false) }
    val prepareAgain = remember(memory) { mutableStateOf(false) }
    // Reset to the caller's proof whenever `stationProof` changes. Between such changes, station
    // verification in this panel can write its own proof here.
    val arrivalProof = remember(stationProof) { mutableStateOf(stationProof) }
    val reapproval = remember { mutableStateOf(false) }
    val roleGuide = remember { mutableStateOf(false) }
    val workflowGuide = remember { mutableStateOf(false) }
    // Holds the run waiting for the location permission answer. The launcher at the permissions
    // result reads it and clears it.
    val permissionRun = remember { mutableStateOf<Pair<TrackingRunConfig, Boolean>?>(null) }
    // The arrival goes through the journal-backed station verification the delivery home's arrival uses.
    val verificationJournal = remember { StationVerificationJournal.encrypted(context.applicationContext) }
    // Arrival settings carry only the server and the device ID; every other setting is null.
    val arrivalSettings = remember(server, deviceId) {
        SavedTrackingConfiguration(server, null, null, deviceId, null, null, null, null, null)
    }
    val serverUrl = remember(server) { mutableStateOf(server.baseUrl) }
    // Keyed on the active tracking session, so a pending verification and its message are dropped
    // when the session changes.
    val pendingArrival = remember(runtime.activeSession) { mutableStateOf<PendingStationVerification?>(null) }
    val arrivalMessage = remember(runtime.activeSession) { mutableStateOf("") }
    val arrivalInFlight = remember { mutableStateOf(false) }
    // Lets the effect below read the newest runtime state without restarting on every runtime
    // change.
    val runtimeState = rememberUpdatedState(runtime)
    // Restarts once per active session and restores any station verification that is still open in
    // the verification journal.
    LaunchedEffect(runtime.activeSession) {
        restorePendingStationVerification(runtimeState, serverUrl, verificationJournal, arrivalSettings, pendingArrival, arrivalMessage)
    }

    // Runs the first journal read once for each memory, that is, once per server, organization and
    // device.
    LaunchedEffect(memory) { restoreInitialDefault(memory, restoring, restoreFailed, journal) }

    // One job at a time; whatever it wrote to the journal is shown afterwards, also after a failure.
    fun work(block: suspend () -> Unit) {
        // The busy flag is checked and set on the main thread before the launch, so a second tap
        // in the same frame returns at once.
        if (working.value) return
        working.value = true
        // Clears the previous notice, so only this job's outcome or failure is shown.
        memory.notice.value = null
        coroutine.launch {
            try {
                block()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                memory.notice.value = custodyFailureMessage(error)
            } finally {
                // A failing journal read is swallowed here. If it threw from `finally`, `working`
                // would never be reset and every button would stay disabled.
                runCatching { memory.restore(withContext(Dispatchers.IO) { journal.state() }) }
                working.value = false
            }
        }
    }

    // The returned handler becomes `onSelect` for the workspace tabs and the "check account" or
    // "choose shipment" buttons. It gets the busy flag as read in this composition.
    val navigate = custodyWorkspaceSelected(
        working.value, coroutine, onPageNavigation, memory, memory.workspace, memory.catalog, memory.authority,
        journal, server, organizationId, deviceId, memory.pageError, api, memory.notice, working,
    )
    // The newest journal entry for the selected ID whose scope matches this server origin,
    // organization, device and current authority. A copy saved under another authority stays
    // hidden, and no match yields null, which sends WORK to the "choose a shipment" prompt.
    val shipment = memory.journalState.value?.shipments?.lastOrNull {
        it.scope.shipmentId == memory.selectedId.value && it.scope.serverOrigin == memory.serverOrigin &&
            it.scope.organizationId == organizationId && it.scope.deviceId == deviceId &&
            it.scope.authorityId == memory.authority.value?.authorityId
    }
    // The newest attempt whose scope equals the shipment's whole scope, not just its shipment ID.
    val attempt = shipment?.let { current ->
        memory.journalState.value?.attempts?.lastOrNull { it.scope == current.scope }
    }

    val packScanner = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val value = result.data?.getStringExtra(QrScannerActivity.EXTRA_PAYLOAD)
        // Keeps only successful, non-blank, not-yet-seen payloads, so the scan count is a count of
        // distinct codes. For example, scanning A, A, B leaves [A, B] and a count of 2.
        if (result.resultCode == Activity.RESULT_OK && !value.isNullOrBlank() && value !in memory.scans.value) {
            memory.scans.value = memory.scans.value + value
        }
    }
    // A blank token checks the open request again.
    fun verifyArrival(token: String) {
        // Does nothing without an active session. The in-flight flag is set before the launch and
        // handed to StationTokenVerification together with the states it updates.
        val session = runtime.activeSession ?: return
        if (arrivalInFlight.value) return
        arrivalInFlight.value = true
        coroutine.launch {
            // The stored server URL is validated on every call, and the bearer token is trimmed
            // before use.
            StationTokenVerification(BuildServerEndpoint.validate(serverUrl.value), session, arrivalSettings, token, onVerifiedArrivalProof,
                verificationJournal, pendingArrival, StationApiClient(), server.bearerToken.trim(), arrivalMessage, context,
                arrivalProof, arrivalInFlight).run()
        }
    }
    val stationScanner = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val token = result.data?.getStringExtra(QrScannerActivity.EXTRA_PAYLOAD)
        // Blank or cancelled scans are dropped here, so a blank token reaches verifyArrival only
        // through the retry action.
        if (result.resultCode == Activity.RESULT_OK && !token.isNullOrBlank()) verifyArrival(token.trim())
    }
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        val run = permissionRun.value
        permissionRun.value = null
        // Only a fine-location grant resumes the run. A coarse-only grant does nothing.
        if (run != null && grants[Manifest.permission.ACCESS_FINE_LOCATION] == true) onResume(run.first)
    }

    // While the journal is being read, only the checking surface is shown and no workspace can act
    // on half-loaded memory.
    if (restoring.value) {
        Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.surfaceVariant) {
            labels.checkingRecordsText()
        }
        return@Column
    }
    // The two buttons launch outside `work`, so they do not set the busy flag. One restores with
    // interrupted-write recovery, the other reads the journal again as at start.
    if (restoreFailed.value) {
        Text("보관된 출고·인수 기록을 읽지 못했습니다. 기록은 지우지 않았습니다.", color = MaterialTheme.colorScheme.error)
        Button(
            onClick = { coroutine.launch { restoreInitialFlagged(memory, restoring, restoreFailed, journal) } },
            modifier = Modifier.fillMaxWidth(),
            content = labels.recoverInterruptedSaveLabel,
        )
        OutlinedButton(
            onClick = { coroutine.launch { restoreInitialDefault(memory, restoring, restoreFailed, journal) } },
            modifier = Modifier.fillMaxWidth(),
            content = labels.reloadRecordsLabel,
        )
        return@Column
    }

    // Tabs are disabled while a job runs, so the workspace cannot change under it.
    CustodyWorkspaceNavigation(selected = memory.workspace.value, enabled = !working.value, onSelect = navigate)
    memory.notice.value?.let { Text(it) }

    when (memory.workspace.value) {
        CustodyWorkspace.WORK -> {
            // The checks run in this order: an approved account first, then a selected shipment,
            // and only then the workflow.
            val account = memory.currentAccount()
            if (account?.profile?.approved != true) {
                Text("승인된 업무계정이 있어야 출고·인수를 할 수 있습니다.")
                Button(onClick = { navigate(CustodyWorkspace.ACCOUNT) }, modifier = Modifier.fillMaxWidth(),
                    content = labels.checkAccountLabel)
            } else if (shipment == null) {
                Text("작업할 배송을 먼저 고르세요.")
                Button(onClick = { navigate(CustodyWorkspace.SHIPMENTS) }, modifier = Modifier.fillMaxWidth(),
                    content = labels.chooseShipmentLabel)
            } else {
                val scope = shipment.scope
                // The proof is checked against this shipment's scope with the current clock, once
                // on each composition.
                val arrivalVerified = custodyArrivalCurrent(arrivalProof.value, scope, System.currentTimeMillis())
                CustodyWorkflowCard(scope.destination.label, scope.cargo.description,
                    custodyNextStep(shipment, attempt, arrivalVerified))
                TextButton(onClick = { workflowGuide.value = true }) {
                    CustodyWorkflowCardLambdas.workflowGuideTitle(currentComposer, 0)
                }
                // `saved` is the action implied by the journal. `action` is what is shown, which
                // can differ when the user has chosen to prepare again.
                val saved = custodyWorkAction(shipment, attempt, arrivalVerified)
                val action = custodyPresentedAction(saved, prepareAgain.value)
                // A BOUND shipment is loaded; any other status is treated as a receive.
                val phase = if (shipment.status == "BOUND") "LOAD" else "RECEIVE"
                // Review counts are passed on only when the shown action is CONFIRM.
                val review = attempt?.review?.takeIf { action == CustodyWorkAction.CONFIRM }
                // Offered while this phone holds the run's LOAD receipt and not yet its RECEIVE receipt.
                val receipts = memory.journalState.value?.attempts.orEmpty().filter { it.scope == scope }.mapNotNull { it.receipt?.phase }
                // The run must also not already be the active session. For example, an IN_CUSTODY
                // shipment with receipts [LOAD] and no session shows the button; a saved RECEIVE
                // receipt or a running session for this scope hides it.
                if (shipment.status == "IN_CUSTODY" && "LOAD" in receipts && "RECEIVE" !in receipts &&
                    runtime.activeSession?.sessionId != scope.sessionId
                ) {
                    Button(
                        onClick = {
                            val run = MobileCustodyJson.run(scope, server.bearerToken)
                            if (hasFinePermission(context)) {
                                // With fine permission the run resumes at once. Otherwise it waits
                                // in `permissionRun` while both location permissions are
                                // requested.
                                onResume(run)
                            } else {
                                permissionRun.value = run to true
                                permissions.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                            }
                        },
                        enabled = !working.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("배정된 배송의 위치 공유 시작") }
                }
                // Disabled while a job or a station verification is running. Arrival is offered
                // only when the active session belongs to this shipment's scope, and a blank
                // arrival message is passed as null.
                CustodyPrimaryAction(
                    action = action,
                    enabled = !working.value && !arrivalInFlight.value,
                    phase = phase,
                    scanCount = memory.scans.value.size,
                    packCount = review?.packIds?.size,
                    itemCount = review?.itemIds?.size,
                    arrivalAvailable = runtime.activeSession?.sessionId == scope.sessionId,
                    arrivalPending = pendingArrival.value != null,
                    arrivalMessage = arrivalMessage.value.ifBlank { null },
                    onRefresh = {
                        work { refreshShipmentFlow(shipment, memory.authority, journal, server, organizationId, deviceId, api) }
                    },
                    onRecover = {
                        val original = requireNotNull(attempt)
                        work {
                            // `attempt` is required when tapped, before the job starts.
                            // Confirmation recovery asks the server about the original
                            // confirmation. The other path requests the review again for the same
                            // attempt and saves it, leaving stock unchanged.
                            if (action == CustodyWorkAction.RECOVER_CONFIRMATION) {
                                mobileCustodyRecover(false, original, memory, journal, server, organizationId, deviceId,
                                    api, onReceiptSaved, prepareAgain, context)
                            } else {
                                // Only the account is needed here; the principal ID in the pair is
                                // ignored.
                                val account = mobileCustodyAuthenticated(memory.authority, journal, server, organizationId, deviceId).second
                                val authority = requireNotNull(memory.authority.value)
                                withContext(Dispatchers.IO) {
                                    saveRecoveredReview(journal, original, requestReview(api, authority, account, original))
                                }
                                memory.notice.value = "보관된 검토 결과를 복구했습니다. 아직 재고는 바뀌지 않았습니다."
                            }
                        }
                    },
                    onAccess = { navigate(CustodyWorkspace.ACCOUNT) },
                    onArrival = {
                        stationScanner.launch(Intent(context, QrScannerActivity::class.java)
                            .putExtra(QrScannerActivity.EXTRA_PURPOSE, "STATION"))
                    },
                    onRetryArrival = { verifyArrival("") },
                    onScan = { packScanner.launch(Intent(context, QrScannerActivity::class.java)) },
                    onReview = {
                        work {
                            // Authentication and refresh are passed as function references. Scans
                            // are read through a lambda when the review runs, not copied at the
                            // tap.
                            submitCustodyReview(
                                shipment, phase, arrivalProof.value, memory.authority, journal, server, organizationId,
                                deviceId, api, ::mobileCustodyAuthenticated, ::refreshShipment,
                                readScans = { memory.scans.value },
                                setPrepareAgain = { prepareAgain.value = it },
                                setNotice = { memory.notice.value = it },
                            )
                        }
                    },
                    onConfirm = {
                        val reviewed = requireNotNull(attempt)
                        work {
                            // The confirm path gets the live scan and notice states, so the
                            // receipt flow can clear and update them.
                            custodyReceiptFlow(
                                reviewed, arrivalProof.value, memory.authority, journal, server, organizationId, deviceId,
                                memory, onPauseForReceipt, api, onReceiptSaved, memory.scans, prepareAgain, context,
                                memory.notice,
                            )
                        }
                    },
                )
                OutlinedButton(
                    onClick = {
                        work { refreshSelectedShipment(shipment, memory.authority, journal, server, organizationId, deviceId, api) }
                    },
                    enabled = !working.value,
                    modifier = Modifier.fillMaxWidth(),
                    content = labels.checkShipmentStatusLabel,
                )
                // For a pending attempt the confirmation can be sent again or reconciled with the
                // server.
                if (attempt?.pending == true) {
                    OutlinedButton(
                        onClick = {
                            work {
                                val account = mobileCustodyAuthenticated(memory.authority, journal, server, organizationId, deviceId).second
                                // A RECEIVE must pause tracking first. A timeout throws, and then
                                // nothing is sent and no receipt is saved.
                                if (attempt.phase == "RECEIVE") mobileCustodyPauseForConfirmation(server, onPauseForReceipt, attempt.scope)
                                // The confirmation and the saving of its receipt share one IO
                                // block, so the answer reaches the journal before the panel
                                // reacts.
                                val receipt = withContext(Dispatchers.IO) {
                                    journal.saveReceipt(attempt, confirmCustodyAttempt(api, account, attempt))
                                }
                                mobileCustodyFinishReceipt(server, onReceiptSaved, memory, journal, memory.scans, prepareAgain,
                                    context, memory.notice, memory.authority, organizationId, deviceId, api, receipt)
                            }
                        },
                        enabled = !working.value,
                        modifier = Modifier.fillMaxWidth(),
                        content = labels.resendConfirmationLabel,
                    )
                    OutlinedButton(
                        onClick = {
                            work {
                                // `true` selects the reconciliation request in
                                // mobileCustodyRecover instead of asking for the confirmation's
                                // command.
                                mobileCustodyRecover(true, attempt, memory, journal, server, organizationId, deviceId,
                                    api, onReceiptSaved, prepareAgain, context)
                            }
                        },
                        enabled = !working.value,
                        modifier = Modifier.fillMaxWidth(),
                        content = labels.reconcileRefusalLabel,
                    )
                }
                // Offered only when the journal implies CONFIRM or RECOVER_REVIEW. Clearing scans
                // sets `prepareAgain`, which changes the shown action. Going back clears the flag,
                // but the cleared scans stay cleared.
                if (saved == CustodyWorkAction.CONFIRM || saved == CustodyWorkAction.RECOVER_REVIEW) {
                    if (prepareAgain.value) {
                        OutlinedButton(onClick = { prepareAgain.value = false }, enabled = !working.value,
                            modifier = Modifier.fillMaxWidth(), content = labels.backToKeptReviewLabel)
                    } else {
                        OutlinedButton(
                            onClick = {
                                memory.scans.value = emptyList()
                                prepareAgain.value = true
                            },
                            enabled = !working.value,
                            modifier = Modifier.fillMaxWidth(),
                            content = labels.clearScansLabel,
                        )
                    }
                }
                // Only a rejected RECEIVE attempt offers resuming location sharing and the
                // receive.
                if (attempt?.rejection != null && attempt.phase == "RECEIVE") {
                    OutlinedButton(
                        onClick = {
                            work {
                                resumeCustodyRun(shipment, server, onStopForRecovery, context, onResume, permissions,
                                    memory.authority, journal, organizationId, deviceId, api, permissionRun, memory.notice)
                            }
                        },
                        enabled = !working.value,
                        modifier = Modifier.fillMaxWidth(),
                        content = labels.resumeSharingAndReceiveLabel,
                    )
                }
            }
        }
        CustodyWorkspace.SHIPMENTS -> {
            val catalog = memory.catalog.value
            memory.pageError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // A null catalog means no approved account's list has been set up, so there is nothing
            // to browse.
            if (catalog == null) {
                Text("승인된 업무계정이 있어야 배정된 배송을 볼 수 있습니다.")
            } else {
                val page = catalog.page
                // A catalog without a page offers a REFRESH load.
                if (page == null) {
                    Button(
                        onClick = { work { mobileCustodyPage(memory, api, MobileShipmentPageDirection.REFRESH) } },
                        enabled = !working.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("배송 목록 다시 불러오기") }
                } else {
                    if (page.items.isEmpty()) Text("배정된 배송이 없습니다.")
                    page.items.forEach { summary ->
                        CustodyShipmentCard(summary.scope, summary.status, stored = false, enabled = !working.value) {
                            // The catalog captured in this composition is passed on, so opening
                            // can check that the list is still current after the network call.
                            work { mobileCustodyOpen(summary, catalog, memory, journal, api, onPageNavigation) }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // "Previous" follows the catalog's history; "next" appears only while the
                        // page has a cursor.
                        if (catalog.hasPrevious) OutlinedButton(
                            onClick = { work { mobileCustodyPage(memory, api, MobileShipmentPageDirection.PREVIOUS) } },
                            enabled = !working.value,
                            content = labels.previousPageLabel,
                        )
                        if (page.nextCursor != null) OutlinedButton(
                            onClick = { work { mobileCustodyPage(memory, api, MobileShipmentPageDirection.NEXT) } },
                            enabled = !working.value,
                            content = labels.nextPageLabel,
                        )
                    }
                    Text("${catalog.pageNumber}쪽", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        CustodyWorkspace.AMMUNITION -> {
            val account = memory.currentAccount()
            val authority = memory.authority.value
            // Ammunition work needs both an approved account and a known authority.
            if (account?.profile?.approved == true && authority != null) {
                MobileAmmunitionPanel(server, account, authority)
            } else {
                Text("승인된 업무계정이 있어야 탄약 업무를 할 수 있습니다.")
                Button(onClick = { navigate(CustodyWorkspace.ACCOUNT) }, modifier = Modifier.fillMaxWidth(),
                    content = labels.checkAccountLabel)
            }
        }
        CustodyWorkspace.ACCOUNT -> {
            val account = memory.currentAccount()
            val profile = account?.profile
            Text(
                when {
                    account == null -> "이 휴대폰에 업무계정이 없습니다. 이름을 적고 승인을 요청하세요."
                    profile?.approved == true -> "승인된 업무계정 · ${profile.displayName}"
                    profile?.status == "APPROVED" -> "업무계정 승인이 끝났습니다. 새 승인을 요청하세요."
                    profile == null -> "승인 요청의 답을 아직 받지 못했습니다 · ${account.displayName}"
                    else -> "관리자 승인 대기 · ${profile.displayName}"
                },
            )
            OutlinedTextField(memory.name.value, { memory.name.value = it }, Modifier.fillMaxWidth(),
                label = labels.ownNameLabel)
            // Without an account, the name is required to request approval. With one, the profile
            // is fetched and stored; `work` then reloads memory.
            if (account == null) {
                Button(
                    onClick = { work { mobileCustodyRequestAccess(memory, journal, api, organizationId, deviceId) } },
                    enabled = !working.value && memory.name.value.isNotBlank(),
                    modifier = Modifier.fillMaxWidth(),
                    content = labels.requestAccountApprovalLabel,
                )
            } else {
                OutlinedButton(
                    onClick = {
                        work {
                            // Fails with a null authority, and `work` turns that failure into the
                            // notice.
                            val authority = requireNotNull(memory.authority.value)
                            val fetched = withContext(Dispatchers.IO) { fetchActorProfile(api, authority, account) }
                            withContext(Dispatchers.IO) { persistActorProfile(journal, account, fetched) }
                        }
                    },
                    enabled = !working.value,
                    modifier = Modifier.fillMaxWidth(),
                    content = labels.recheckApprovalRequestLabel,
                )
                TextButton(onClick = { reapproval.value = true }, enabled = !working.value,
                    content = labels.newAccountRequestGuideLabel)
            }
            OutlinedButton(
                onClick = {
                    work {
                        // Receives the shared journal state and name states, so the sync can
                        // update them directly.
                        syncCustodyAccount(organizationId, memory, api, memory.journalState, server, deviceId, journal, memory.name)
                    }
                },
                enabled = !working.value,
                modifier = Modifier.fillMaxWidth(),
                content = labels.checkAccountStatusLabel,
            )
            TextButton(onClick = { roleGuide.value = true }, content = labels.roleGuideLabel)
        }
    }

    // The dialog is closed before the request starts. The request stays disabled while the name is
    // blank.
    if (reapproval.value) {
        AlertDialog(
            onDismissRequest = { reapproval.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        reapproval.value = false
                        work { mobileCustodyRequestAccess(memory, journal, api, organizationId, deviceId) }
                    },
                    enabled = memory.name.value.isNotBlank(),
                    content = labels.newApprovalRequestLabel,
                )
            },
            dismissButton = { TextButton(onClick = { reapproval.value = false }, content = labels.backLabel) },
            title = labels.reapprovalTitle,
            text = labels.reapprovalText,
        )
    }
    // The role guide opens from the ACCOUNT workspace and closes on dismissal.
    if (roleGuide.value) CustodyRoleGuide(onDismiss = { roleGuide.value = false })
    // The workflow card's five steps: who checks what, and when.
    if (workflowGuide.value) {
        AlertDialog(
            onDismissRequest = { workflowGuide.value = false },
            confirmButton = {
                TextButton(onClick = { workflowGuide.value = false }, content = CustodyWorkflowCardLambdas.understoodLabel)
            },
            title = { CustodyWorkflowCardLambdas.workflowGuideTitle(currentComposer, 0) },
            text = { CustodyWorkflowCardLambdas.workflowGuideText(currentComposer, 0) },
        )
    }
}

/** Registers a new work account under the organization's authority and sends its access request. */
private suspend fun mobileCustodyRequestAccess(
    memory: MobileCustodyPanelMemory,
    journal: MobileCustodyJournal,
    api: MobileCustodyApi,
    organizationId: String,
    deviceId: String,
) {
    // The authority is read from the server first, and the new account's identity is built under
    // it.
    val authority = withContext(Dispatchers.IO) { fetchAuthority(api) }
    // Memory switches to this authority before registration, so later lookups use the new
    // authority ID.
    memory.useAuthority(authority)
    val identity = CustodyDraftIdentity(memory.serverOrigin, authority.authorityId, organizationId, deviceId)
    // Registration reads the name state when it runs.
    val account = withContext(Dispatchers.IO) { registerNewAccount(journal, identity, memory.name) }
    // Memory is reloaded before the profile refresh, so the panel already shows the registered
    // account while waiting for the server's answer.
    memory.restore(withContext(Dispatchers.IO) { journal.state() })
    refreshCustodyProfile(memory.authority, api, account, journal)
}

/** Opens a listed shipment: its detail is read, checked against the list, stored, then selected. */
private suspend fun mobileCustodyOpen(
    summary: MobileShipmentSummary,
    catalog: MobileShipmentCatalog,
    memory: MobileCustodyPanelMemory,
    journal: MobileCustodyJournal,
    api: MobileCustodyApi,
    onPageNavigation: suspend () -> Unit,
) {
    // Fails unless memory holds both an account and an authority; `work` shows the failure.
    val account = requireNotNull(memory.currentAccount())
    val authority = requireNotNull(memory.authority.value)
    val detail = withContext(Dispatchers.IO) {
        // The detail read from the server must match the summary that was tapped.
        MobileShipmentPageJson.requireSelectedDetail(summary, loadShipmentDetail(api, authority, account, summary))
    }
    // Checked after the network call: if the page or the account changed in the meantime, this
    // throws before anything is saved.
    MobileShipmentPageJson.requireCurrentSelection(catalog, memory.catalog.value, memory.currentAccount()?.requestId)
    val saved = withContext(Dispatchers.IO) { saveSelectedShipment(journal, detail) }
    memory.restore(withContext(Dispatchers.IO) { journal.state() })
    // Runs only after the save and reload, so the selected ID already points at a journal entry.
    finishShipmentSelection(onPageNavigation, saved, memory.selectedId, memory.scans, memory.details, memory.workspace)
}

/** Loads one page of the current account's shipments into the catalog. */
private suspend fun mobileCustodyPage(
    memory: MobileCustodyPanelMemory,
    api: MobileCustodyApi,
    direction: MobileShipmentPageDirection,
) {
    val catalog = requireNotNull(memory.catalog.value)
    val account = requireNotNull(memory.currentAccount())
    val authority = requireNotNull(memory.authority.value)
    // The catalog turns the direction into a request, and the same request is later used to accept
    // the page.
    val request = catalog.request(direction)
    val page = withContext(Dispatchers.IO) { shipmentBrowseResult(api, authority, account, catalog, request) }
    // A page answered for an outdated catalog or account is rejected here rather than stored.
    MobileShipmentPageJson.requireCurrentSelection(catalog, memory.catalog.value, memory.currentAccount()?.requestId)
    memory.catalog.value = catalog.accept(request, page)
    // The page error is cleared only after a successful load, so a failure keeps the previous
    // message.
    memory.pageError.value = null
}

/**
 * Asks the server for the original confirmation's outcome (its command, or a reconciliation) and
 * keeps it; a receipt then finishes the work as the original answer would have.
 */
private suspend fun mobileCustodyRecover(
    reconcile: Boolean,
    attempt: MobileAttempt,
    memory: MobileCustodyPanelMemory,
    journal: MobileCustodyJournal,
    server: ServerConfig,
    organizationId: String,
    deviceId: String,
    api: MobileCustodyApi,
    onReceiptSaved: (TrackingRunConfig) -> Unit,
    prepareAgain: MutableState<Boolean>,
    context: Context,
) {
    val account = mobileCustodyAuthenticated(memory.authority, journal, server, organizationId, deviceId).second
    val authority = requireNotNull(memory.authority.value)
    // Recovery needs the attempt's stored confirmation, which is parsed as the original request
    // body.
    val original = JSONObject(requireNotNull(attempt.confirmation))
    val recovered = withContext(Dispatchers.IO) {
        // The raw answer is saved against this attempt on the IO dispatcher before anything is
        // shown.
        saveRecoveredAttempt(reconcile, attempt, journal, requestRecoveryRaw(reconcile, attempt, api, account, original, authority))
    }
    // A recovered receipt finishes just like a direct answer. Without one, the journal is shown
    // and the notice says the original confirmation was not applied.
    if (recovered.receipt != null) {
        mobileCustodyFinishReceipt(server, onReceiptSaved, memory, journal, memory.scans, prepareAgain, context,
            memory.notice, memory.authority, organizationId, deviceId, api, recovered)
    } else {
        mobileCustodyPublishSavedAttempt(memory, journal, recovered)
        memory.notice.value = "서버에서 원래 확정 요청이 반영되지 않았음을 확인했습니다. 재고는 바뀌지 않았습니다."
    }
}

/** Switches the workspace; the shipments open on their first page, loaded once per account. */
internal fun mobileCustodyNavigate(
    busy: Boolean,
    coroutine: CoroutineScope,
    onPageNavigation: suspend () -> Unit,
    memory: MobileCustodyPanelMemory,
    workspace: MutableState<CustodyWorkspace>,
    catalog: MutableState<MobileShipmentCatalog?>,
    authority: MutableState<MobileAuthority?>,
    journal: MobileCustodyJournal,
    server: ServerConfig?,
    organizationId: String?,
    deviceId: String?,
    pageError: MutableState<String?>,
    api: MobileCustodyApi,
    notice: MutableState<String?>,
    working: MutableState<Boolean>,
    selected: CustodyWorkspace,
) {
    // The busy flag is the one passed in; `working` itself is not checked again here.
    if (busy) return
    notice.value = null
    // When no first page is needed, the workspace switches at once and the navigation callback
    // runs in its own coroutine.
    if (!memory.needsFirstShipmentPage(selected)) {
        workspace.value = selected
        coroutine.launch { onPageNavigation() }
        return
    }
    working.value = true
    coroutine.launch {
        try {
            mobileCustodyPage(memory, api, MobileShipmentPageDirection.REFRESH)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: Exception) {
            // A failed load is kept as the page error instead of the notice, and the workspace
            // still switches. For example, a network failure opens SHIPMENTS with the error above
            // the list.
            pageError.value = custodyFailureMessage(error)
        } finally {
            working.value = false
        }
        workspace.value = selected
        onPageNavigation()
    }
}

/** Reads the shipment again from the server and keeps it in the journal. */
internal suspend fun refreshShipment(
    authority: MutableState<MobileAuthority?>,
    journal: MobileCustodyJournal,
    server: ServerConfig?,
    organizationId: String?,
    deviceId: String?,
    api: MobileCustodyApi,
    shipmentId: String,
): MobileShipment {
    // A null server, organization or device throws IllegalArgumentException, which the caller's
    // job handler turns into a message.
    val account = mobileCustodyAuthenticated(authority, journal, requireNotNull(server), requireNotNull(organizationId),
        requireNotNull(deviceId)).second
    val current = requireNotNull(authority.value)
    // Reads the shipment with the account's token under the current authority.
    val shipment = withContext(Dispatchers.IO) { api.shipment(current, account.token, shipmentId) }
    // Returns the copy saved in the journal rather than the raw answer.
    return withContext(Dispatchers.IO) { saveSelectedShipment(journal, shipment) }
}

/** The approved work account of this server, organization, authority and phone, with its principal. */
internal suspend fun mobileCustodyAuthenticated(
    authority: MutableState<MobileAuthority?>,
    journal: MobileCustodyJournal,
    server: ServerConfig,
    organizationId: String,
    deviceId: String,
): Pair<String, MobileAccount> {
    val current = requireNotNull(authority.value) { "업무계정 연결을 먼저 확인해 주세요." }
    // The identity uses the trimmed base URL, matching how the memory's server origin is built.
    val identity = CustodyDraftIdentity(server.baseUrl.trimEnd('/'), current.authorityId, organizationId, deviceId)
    // Takes the newest journal account with exactly this identity.
    val account = withContext(Dispatchers.IO) { journal.state() }.accounts.lastOrNull { it.identity == identity }
    // A principal exists only for an approved profile. A missing account, missing profile or
    // unapproved profile all end in the error below.
    val principalId = account?.profile?.takeIf { it.approved }?.principalId
    requireNotNull(principalId) { "승인된 업무계정이 없습니다. 계정·승인을 먼저 확인해 주세요." }
    return principalId to account
}

/** Shows what the journal now holds. */
internal suspend fun mobileCustodyPublishSavedAttempt(
    memory: MobileCustodyPanelMemory,
    journal: MobileCustodyJournal,
    attempt: MobileAttempt,
) {
    // The whole journal state is read on the IO dispatcher and replaces the panel's memory.
    val state = withContext(Dispatchers.IO) { journal.state() }
    memory.restore(state)
}

/** A receive pauses the shipment's location sharing, and its confirmation is sent only once the pause took effect. */
internal suspend fun mobileCustodyPauseForConfirmation(
    server: ServerConfig,
    onPauseForReceipt: (TrackingRunConfig) -> Unit,
    scope: CustodyDraftScope,
) {
    val run = MobileCustodyJson.run(scope, server.bearerToken)
    // The pause is only requested here. The wait below confirms it took effect.
    onPauseForReceipt(run)
    // The runtime state is observed for up to 8000 ms. If the run is already paused, `first`
    // returns at once. On timeout, checkNotNull throws, so the caller never sends the
    // confirmation.
    checkNotNull(withTimeoutOrNull(8_000) { TrackingRuntime.state.first { isPausedForRun(it, run) } }) {
        "위치 공유가 일시정지되지 않아 인수를 확정하지 않았습니다. 보관된 기록은 그대로입니다."
    }
}

/** After a kept receipt: the scans are cleared, the shipment's run is handed on and the shipment read again. */
internal suspend fun mobileCustodyFinishReceipt(
    server: ServerConfig,
    onReceiptSaved: (TrackingRunConfig) -> Unit,
    memory: MobileCustodyPanelMemory,
    journal: MobileCustodyJournal,
    scans: MutableState<List<String>>,
    prepareAgain: MutableState<Boolean>,
    context: Context,
    notice: MutableState<String?>,
    authority: MutableState<MobileAuthority?>,
    organizationId: String,
    deviceId: String,
    api: MobileCustodyApi,
    snapshot: MobileAttempt,
) {
    // Published first, so the kept receipt is visible before the network refresh.
    mobileCustodyPublishSavedAttempt(memory, journal, snapshot)
    // The receipt consumes the scans, so they are cleared and the prepare-again mode ends.
    scans.value = emptyList()
    prepareAgain.value = false
    notice.value = if (snapshot.phase == "LOAD") {
        "출고를 확정하고 영수증을 보관했습니다."
    } else {
        "인수를 확정하고 영수증을 보관했습니다."
    }
    // The run is handed on for the shipment's scope with the server's bearer token.
    onReceiptSaved(MobileCustodyJson.run(snapshot.scope, server.bearerToken))
    // The receipt is already kept, so a failed refresh only appends its message to the notice
    // instead of failing the job.
    try {
        refreshShipment(authority, journal, server, organizationId, deviceId, api, snapshot.scope.shipmentId)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        notice.value = "${notice.value} ${custodyFailureMessage(error)}"
    }
    // Published again, so memory holds the shipment as reread from the server.
    mobileCustodyPublishSavedAttempt(memory, journal, snapshot)
}

/** Reads the journal into the panel's memory; with recoverInterrupted, an interrupted write is recovered first. */
internal suspend fun restoreInitial(
    memory: MobileCustodyPanelMemory,
    restoring: MutableState<Boolean>,
    restoreFailed: MutableState<Boolean>,
    journal: MobileCustodyJournal,
    recoverInterrupted: Boolean = false,
) {
    // Set before any read, so the checking surface covers both the recovery and the reload.
    restoring.value = true
    try {
        // Interrupted-write recovery runs first only when it was requested, and it can report
        // through the notice.
        if (recoverInterrupted) recoverInterruptedJournal(journal, memory.notice)
        val state = withContext(Dispatchers.IO) { journal.state() }
        memory.restore(state)
        // Marked settled only after a successful restore; a failure leaves the flag as it was.
        memory.initialRestoreSettled.value = true
        restoreFailed.value = false
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (error: Exception) {
        // Any failure shows the failed-read screen; the journal itself is not changed here.
        restoreFailed.value = true
    } finally {
        // Cleared in every case, so either the workspace or the failure screen appears.
        restoring.value = false
    }
}

/** Waits until the paused run has stopped, so it can be resumed from its start. */
internal suspend fun confirmRecovery() {
    // Suspends until the runtime has no active session. If none is active already, it returns at
    // once.
    TrackingRuntime.state.first { it.activeSession == null }
}
