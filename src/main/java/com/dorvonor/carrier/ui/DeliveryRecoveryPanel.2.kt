package com.dorvonor.carrier.ui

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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.RecoverableDelivery
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.StationVerificationScope
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import com.dorvonor.carrier.update.CustodyUpdateAdmission
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun DeliveryRecoveryContent(
    config: ServerConfig,
    organizationId: String,
    deviceId: String,
    session: TrackingSession?,
    refreshKey: Int,
    onProofSaved: (VerifiedStationArrivalProof) -> Unit,
    onResumeTracking: (TrackingRunConfig) -> Unit,
    connection: DeliveryRecoveryConnectionGuard,
    currentConnection: () -> DeliveryRecoveryConnectionGuard,
    sharedJournal: MobileCustodyJournal?
) {
    val context = LocalContext.current
    val applicationContext = context.applicationContext
    // Keying on the application context runs admission setup once per application context rather
    // than on every recomposition.
    remember(applicationContext) { CustodyUpdateAdmission.initialize(context.applicationContext) }
    val store = remember(context) { DeliveryRecoveryStore.encrypted(context) }
    val verificationJournal = remember(context) { StationVerificationJournal.encrypted(context) }
    // A shared journal, when one is passed in, takes precedence over a locally opened encrypted
    // one.
    val admittedSharedJournal = remember(context.applicationContext, sharedJournal) {
        sharedJournal ?: MobileCustodyJournal.encrypted(context.applicationContext)
    }
    val scope = rememberCoroutineScope()
    val latestConfig = rememberUpdatedState(config)
    val latestIdentity = rememberUpdatedState(organizationId to deviceId)
    var deliveries by remember { mutableStateOf<List<RecoverableDelivery>>(emptyList()) }
    var verificationRequests by remember {
        mutableStateOf<List<PendingStationVerification>>(emptyList())
    }
    var legacyDelivery by remember { mutableStateOf(false) }
    var loadAttempt by remember { mutableIntStateOf(0) }
    // This is true while a save-activity result or the save it triggers is outstanding; the
    // launcher callback ignores results when it is false.
    var saveLaunchedForConnection by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var scanTarget by remember { mutableStateOf<StationVerificationScope?>(null) }
    var confirmDeliveryTarget by remember { mutableStateOf<RecoverableDelivery?>(null) }
    var confirmResumeTarget by remember { mutableStateOf<RecoverableDelivery?>(null) }
    var resumeAfterPermission by remember { mutableStateOf<TrackingRunConfig?>(null) }
    // This is false until a read succeeds for the current connection, and it is reset after every
    // change that needs a reload.
    var recordsVerifiedForConnection by remember { mutableStateOf(false) }
    var readFailed by remember { mutableStateOf(false) }
    // Starting a session clears any leftover recovery message.
    LaunchedEffect(session) { if (session != null) message = null }

    // Any change to server, identity, session, refresh key or journal reloads the records;
    // incrementing loadAttempt forces a reload with the same inputs.
    LaunchedEffect(
        config.baseUrl,
        organizationId,
        deviceId,
        session,
        refreshKey,
        loadAttempt,
        admittedSharedJournal,
    ) {
        // A connection that is no longer current starts no read at all and leaves the existing
        // state untouched.
        if (!connection.isCurrent(currentConnection())) return@LaunchedEffect
        // The ticket is taken before the read starts, so its results can later be matched to the
        // connection that requested them.
        val loadTicket = connection.beginRead()
        readFailed = false
        val workResource: AutoCloseable? = CustodyUpdateAdmission.tryEnterWork()
        try {
            // tryEnterWork returns null while an update install is pending; the check turns that
            // into an exception, so the catch below shows the update message instead of the
            // read-failure one.
            check(workResource != null) {
                "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
            }
            val loaded = withContext(Dispatchers.IO) {
                loadDeliveryRecovery(
                    journal = admittedSharedJournal,
                    legacyStore = store,
                    config = config,
                    organizationId = organizationId,
                    deviceId = deviceId,
                    verificationJournal = verificationJournal
                )
            }
            // Results of a read started for a replaced connection are discarded.
            if (connection.canApplyRead(loadTicket, currentConnection())) {
                deliveries = loaded.first
                verificationRequests = loaded.second
                legacyDelivery = loaded.third
                // Records become visible only after a read succeeds for this connection; the
                // visibility filters below depend on this flag.
                recordsVerifiedForConnection = true
            }
        } catch (error: CancellationException) {
            // CancellationException is an Exception, so it must be rethrown here before the
            // general catch; otherwise a restarted effect would be treated as a failed read and
            // wipe the records.
            throw error
        } catch (_: Exception) {
            // Hide every record and pending dialog until a later read succeeds.
            if (connection.canApplyRead(loadTicket, currentConnection())) {
                deliveries = emptyList()
                verificationRequests = emptyList()
                legacyDelivery = false
                confirmDeliveryTarget = null
                confirmResumeTarget = null
                resumeAfterPermission = null
                scanTarget = null
                recordsVerifiedForConnection = false
                readFailed = true
                // The message depends on whether the read failed because admission was refused or
                // because the stored data could not be read.
                message = if (workResource == null) {
                    "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
                } else {
                    "이전 배송 복구 정보를 읽지 못했습니다. 데이터를 지우지 말고 관리자에게 알려 주세요."
                }
            }
        } finally {
            // Work admission is released only if it was actually granted.
            workResource?.close()
        }
    }

    val notificationPermission = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestMultiplePermissions()
    ) { given ->
        val current = currentConnection()
        if (!connection.isCurrent(current)) return@rememberLauncherForActivityResult
        val resume = resumeAfterPermission ?: return@rememberLauncherForActivityResult
        // The pending resume is cleared before validation, so it is consumed at most once even if
        // validation fails.
        resumeAfterPermission = null
        // Everything is checked again because the connection, config or identity may have changed
        // while the permission prompt was open. An empty result map passes the first test, because
        // all() over no entries is true.
        if (
            !given.values.all { it } ||
            latestConfig.value.isBlank() ||
            latestIdentity.value != organizationId to deviceId ||
            resume.config.isBlank() ||
            resume.config.organizationId != organizationId ||
            resume.config.deviceId != deviceId ||
            resume.config.resumptionCredential().isNullOrBlank()
        ) {
            message = UserMessages.RECOVERY_PERMISSION_LOST
            return@rememberLauncherForActivityResult
        }
        onResumeTracking(resume)
        message = UserMessages.RECOVERY_RESUMING
    }
    val saveLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val wasLaunched = saveLaunchedForConnection
        saveLaunchedForConnection = false
        if (!wasLaunched) return@rememberLauncherForActivityResult
        val canReadScanResult = deliveryRecoveryContentConnectionUnchanged(
            connection = connection,
            currentConnection = currentConnection,
            config = config,
            organizationId = organizationId,
            deviceId = deviceId,
            latestConfig = latestConfig,
            latestIdentity = latestIdentity
        ) && connection.isCurrent(currentConnection())
        // The current proof format is tried first, with the legacy format as a fallback; if the
        // connection check fails, neither is parsed.
        val proof = if (canReadScanResult) {
                DeliveryArrivalVerificationActivity.verifiedProof(result.resultCode, result.data)
                    ?: DeliveryArrivalVerificationActivity
                        .legacyVerifiedProof(result.resultCode, result.data)
            } else null
        if (proof == null) return@rememberLauncherForActivityResult
        // The save takes its own ticket, so its outcome is shown only if the connection at save
        // time is still the current one.
        val saveTicket = connection.beginRead()
        // The flag is set again for the duration of the save, so other actions can see that a save
        // is still running; the finally block clears it.
        saveLaunchedForConnection = true
        scope.launch {
            val saveCustodyResource: AutoCloseable? = CustodyUpdateAdmission.tryEnterWork()
            try {
                check(saveCustodyResource != null) {
                    "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
                }
                withContext(Dispatchers.IO) {
                    saveStationArrivalProof(
                        legacyStore = store,
                        config = config,
                        organizationId = organizationId,
                        deviceId = deviceId,
                        proof = proof,
                        verificationJournal = verificationJournal
                    )
                }
                // The proof is already written by this point; only the message and onProofSaved
                // depend on the connection still matching.
                if (connection.canApplyRead(saveTicket, currentConnection())) {
                    message = UserMessages.RECOVERY_PROOF_SAVED
                    onProofSaved(proof)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                if (connection.canApplyRead(saveTicket, currentConnection())) {
                    message = if (saveCustodyResource == null) {
                        "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
                    } else {
                        UserMessages.RECOVERY_PROOF_SAVE_FAILED
                    }
                }
            } finally {
                saveCustodyResource?.close()
                saveLaunchedForConnection = false
            }
        }
    }
    // Nothing is shown after a failed read or before a verified one. A delivery whose run belongs
    // to the active session is left out.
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
    val visibleVerificationRequests = if (
        deliveryRecoveryContentRecordsAvailable(
            connection = connection,
            currentConnection = currentConnection,
            readFailed = readFailed,
            recordsVerifiedForConnection = recordsVerifiedForConnection
        )
    ) {
        // Requests without a scope are dropped here, which keeps the scope non-null in the rows
        // rendered below.
        verificationRequests.filter { request ->
            val requestScope = request.scope ?: return@filter false
            deliveryRecoveryContentMatches(connection, requestScope) &&
                deliveries.none { it.scope.fingerprint() == request.scopeFingerprint } &&
                requestScope.session() != session
        }
    } else emptyList()
    // A pending message alone is enough to show the card, even when no records are visible.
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
                if (legacyDelivery) {
                    Text(
                        text = "이전 버전의 내부 자동 복구 기록이 남아 있습니다. 데이터를 지우지 말고 관리자에게 알려 주세요.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                visibleDeliveries.forEach { delivery ->
                        Text(
                            text = "진행 중 negotiatedId=${delivery.scope.negotiatedId}",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                visibleVerificationRequests.forEach { request ->
                    val stationNegotiatedId = request.scope!!.negotiatedId
                    // Blocked requests offer the queue/purge action instead of a rescan.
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
                                // Changed inputs are reported first. A connection that is no
                                // longer current leaves the message untouched and does nothing.
                                inputsChanged -> message = UserMessages.RECOVERY_CREDENTIAL_CHANGED
                                !started -> Unit
                                target == null -> message = UserMessages.RECOVERY_IDENTITY_MISSING
                                else -> scope.launch {
                                    // The ticket is taken before admission and I/O, so a
                                    // connection change during the purge hides both the success
                                    // and the failure messages.
                                    val purgeTicket = connection.beginRead()
                                    try {
                                        CustodyUpdateAdmission.initialize(context.applicationContext)
                                        val work = CustodyUpdateAdmission.tryEnterWork()
                                        try {
                                            if (work == null) {
                                                message =
                                                    "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
                                            } else {
                                                val updated = withContext(
                                                Dispatchers.IO
                                                ) {
                                                    // When the request carries a blank
                                                    // requestedNegotiatedId, station verification is
                                                    // restarted instead of the record being purged.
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
                                                    // Records are hidden until the bumped loadAttempt
                                                    // re-runs the read effect and it succeeds.
                                                    recordsVerifiedForConnection = false
                                                    loadAttempt += 1
                                                    // Only a RESTART action reports the record as
                                                    // queued; any other action, or a null result,
                                                    // reports it as purged.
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
                                            work?.close()
                                        }
                                    } catch (error: CancellationException) {
                                        throw error
                                    } catch (_: Exception) {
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
                            confirmDeliveryTarget = RecoverableDelivery(
                                scope = request.scope!!,
                                run = TrackingRunConfig(
                                    config = config.copy(token = ""),
                                    session = null
                                )
                            )
                            message = null
                    }
                    ) {
                            Text("배송 완료 확인")
                    }
                }
                // Every delivery row shares the single saveLauncher and the single save-launched
                // flag.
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
                message?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }

    // The target is re-validated on every composition. A read failure or a connection change hides
    // the dialog, even though confirmDeliveryTarget itself stays set.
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
            text = { Text("negotiatedId=${deliveryDialogTarget.scope.negotiatedId}") }
        )
    }
    // This uses the same gating as the delivery dialog. A stale resume target is hidden rather
    // than cleared.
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
        AlertDialog(
            onDismissRequest = { confirmResumeTarget = null },
            confirmButton = {
                deliveryRecoveryContentConfirmResumeButton(
                    connection = connection,
                    currentConnection = currentConnection,
                    latestConfig = latestConfig,
                    latestIdentity = latestIdentity,
                    config = config,
                    organizationId = organizationId,
                    deviceId = deviceId,
                    context = context,
                    onResumeTracking = onResumeTracking,
                    notificationPermission = notificationPermission,
                    target = resumeDialogTarget,
                    clearTarget = { confirmResumeTarget = null },
                    readFailed = readFailed,
                    recordsVerifiedForConnection = recordsVerifiedForConnection,
                    saveLaunched = { saveLaunchedForConnection },
                    onResumePending = { resumeAfterPermission = it },
                    onMessage = { value -> message = value }
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmResumeTarget = null }) {
                    Text("취소")
                }
            },
            title = { Text("배송 추적 재개") },
            text = { Text("negotiatedId=${resumeDialogTarget.scope.negotiatedId}") }
        )
    }
}
