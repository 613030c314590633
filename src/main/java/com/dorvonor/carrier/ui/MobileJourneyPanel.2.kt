package com.dorvonor.carrier.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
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
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileJourneyEntry
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileJourneyMode
import com.dorvonor.carrier.data.MobileJourneyResponse
import com.dorvonor.carrier.data.MobileReturnAction
import com.dorvonor.carrier.data.MobileReturnCommandDraft
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.data.MobileReturnSession
import com.dorvonor.carrier.data.MobileReturnStatus
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.domain.RouteCoordinate
import com.dorvonor.carrier.domain.RouteLoadState
import com.dorvonor.carrier.domain.RouteRuntimeState
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.tracking.GpsSessionOwnership
import com.dorvonor.carrier.tracking.ReturnTrackingPhase
import com.dorvonor.carrier.tracking.ReturnTrackingRuntime
import kotlin.math.max
import kotlinx.coroutines.delay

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
    MobileJourneyContent(server, shipment, account, externalBusy, onBusyChanged)
}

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
    val identity = CustodyDraftIdentity(
        serverOrigin = scope.serverOrigin,
        authorityId = scope.authorityId,
        organizationId = scope.organizationId,
        deviceId = scope.deviceId,
    )
    val journal = remember { MobileJourneyJournal.encrypted(context.applicationContext) }
    val accounts = remember { MobileCustodyJournal.encrypted(context.applicationContext) }
    val api = remember { MobileCustodyApi(server, scope.organizationId, scope.deviceId) }
    val coroutine = rememberCoroutineScope()
    val lease = remember { JourneyScreenLease() }
    // Launcher callbacks and coroutines can run after later recompositions, so they read these
    // holders to get the latest externalBusy and shipment rather than the values captured at
    // launch.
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
    val permissionAction = remember { mutableStateOf<JourneyPermissionAction?>(null) }
    val scanSession = remember { mutableStateOf<MobileReturnSession?>(null) }
    val pendingLaunch = remember { mutableStateOf<String?>(null) }
    val attemptedShipmentRead = remember { mutableStateOf<Pair<String, String?>?>(null) }
    val tracking = ReturnTrackingRuntime.state.collectAsState()
    val gpsOwner = GpsSessionOwnership.state.collectAsState()
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    val showDetails = remember { mutableStateOf(false) }
    val busy = working.value ||
        permissionAction.value != null ||
        scanSession.value != null ||
        confirmCommand.value != null ||
        externalBusy
    // This reports the panel's own busy state without externalBusy, so the flag passed up covers
    // only work this panel started, while the local `busy` above also honours work outside it.
    SideEffect {
        onBusyChanged(
            working.value ||
                permissionAction.value != null ||
                scanSession.value != null ||
                confirmCommand.value != null,
        )
    }
    // Keyed on Unit, the lease is taken once while the panel stays composed and released when it
    // leaves, not on every recomposition.
    DisposableEffect(Unit) {
        holdJourneyScreen(lease, onBusyChanged, pendingLaunch)
    }
    // Refreshes the clock used to judge whether the verification proof is still valid.
    LaunchedEffect(Unit) {
        while (true) {
            delay(15_000L)
            now.value = System.currentTimeMillis()
        }
    }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        onJourneyPermissionsResult(
            lease, permissionAction, pendingLaunch, context, server, scope, identity, account, principal,
            accounts, journal, entry, loaded, api, response, returnRead, currentShipment, checkedCommandId,
            notice, message, coroutine, working, currentExternalBusy, scanSession, grants,
        )
    }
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
        // This checks `currentExternalBusy` rather than the captured parameter, so the decision
        // uses the latest value even if it changed after the effect started.
        if (!working.value && !currentExternalBusy.value && attemptedShipmentRead.value != read) {
            attemptedShipmentRead.value = read
            work(
                lease, coroutine, working, currentExternalBusy, permissionAction, scanSession, notice, journal,
                scope, principal, entry, loaded,
            ) {
                refresh(
                    server, scope, identity, account, principal, accounts, lease, journal, entry, loaded, api,
                    response, returnRead,
                )
            }
        }
    }
    val plan = entry.value?.plan
    // A plan draft that already has a receipt is settled and no longer counts as pending.
    val planDraft = entry.value?.planDraft?.takeIf { entry.value?.planReceipt == null }
    val attempt = entry.value?.returnAttempts?.firstOrNull { it.pending }
    val draft = attempt?.draft
    val cancellationDraft = attempt?.cancellationDraft
    // Any unsettled plan or return draft blocks new requests until the original is resolved below.
    val blocked = planDraft != null || draft != null
    val session = entry.value?.returnSession
    val runtime = tracking.value
    // The tracking runtime is shared. Its state applies here only when its key matches this
    // identity and the stored return session; otherwise it is treated as absent.
    val currentTracking = runtime.takeIf {
        session != null && it.key == trackingKey(identity, session)
    }
    val ui = journeyPendingUi(attempt, currentTracking?.phase)
    val observation = journeyObservation(session, currentTracking?.serverState, returnRead.value?.state)
    val finishReceipt = entry.value?.returnAttempts
        ?.mapNotNull { it.receipt }
        ?.lastOrNull { it.action == MobileReturnAction.FINISH }
    // Completion is accepted from any of three sources: a local FINISH receipt, the stored
    // snapshot, or the server observation.
    val finished = finishReceipt != null ||
        entry.value?.returnSnapshot?.status == MobileReturnStatus.COMPLETED ||
        observation?.status == MobileReturnStatus.COMPLETED
    // The newest local VERIFY receipt's proof takes precedence; the observed proof is used only
    // when no such receipt exists.
    val proof = entry.value?.returnAttempts
        ?.mapNotNull { item ->
            item.receipt
                ?.takeIf { it.action == MobileReturnAction.VERIFY }
                ?.proof
        }
        ?.lastOrNull()
        ?: observation?.proof
    // PAUSING counts as active, so the resume button stays hidden until the pause has settled.
    val gpsActive = currentTracking?.phase in setOf(
        ReturnTrackingPhase.PREPARING,
        ReturnTrackingPhase.TRACKING,
        ReturnTrackingPhase.PAUSING,
    )
    // Before a plan exists, the origin offered by the server response stands in for A.
    val origin = plan?.origin ?: response.value?.source
    val actionModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 48.dp)
    // This is captured on every composition and also feeds the GPS presentation's freshness text.
    val renderedAt = System.currentTimeMillis()
    val presentation = journeyGpsPresentation(
        currentTracking?.phase,
        finished,
        observation?.status,
        currentTracking?.queuedCount ?: 0,
        observation?.latestLocation?.recordedAtEpochMs,
        renderedAt,
    )
    // The server-observed location takes precedence over the local raw fix.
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

        if (!loaded.value) {
            Text(
                text = if (working.value) {
                    "보관된 운행 기록을 확인하고 있습니다. 기록 확인 전에는 새 요청을 만들지 않습니다."
                } else {
                    "보관된 운행 기록을 확인해야 합니다. 원래 기록을 읽기 전에는 새 요청을 만들지 않습니다."
                },
            )
            // The retry button appears only after a failed read has left a notice and nothing is
            // running.
            if (!working.value && notice.value != null) {
                OutlinedButton(
                    onClick = {
                        work(
                            lease, coroutine, working, currentExternalBusy, permissionAction, scanSession, notice,
                            journal, scope, principal, entry, loaded,
                        ) {
                            refresh(
                                server, scope, identity, account, principal, accounts, lease, journal, entry,
                                loaded, api, response, returnRead,
                            )
                        }
                    },
                    modifier = actionModifier,
                    enabled = !busy,
                ) { Text("운행 기록 다시 확인") }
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
            if (origin == null && selectedMode.value == MobileJourneyMode.ROUND_TRIP) {
                Text("관제에서 출발 거점 A의 위치를 설정한 뒤 왕복 계획을 저장할 수 있습니다.")
            }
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
        notice.value?.let {
            Text(
                text = it,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        if (planDraft != null || draft != null) {
            // The enclosing check guarantees one of the two is non-null. The plan draft wins when
            // both exist.
            val commandId = planDraft?.commandId ?: requireNotNull(draft).commandId
            Text(
                text = "확인 중인 원래 요청이 있습니다",
                style = MaterialTheme.typography.titleSmall,
            )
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
                ) { Text("기록 다시 확인") }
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
                ) { Text("원래 요청 기록 확인") }
                // Cleanup is offered only after the original request record was checked for this
                // exact commandId.
                if (checkedCommandId.value == commandId) {
                    Button(
                        onClick = {
                            cancelJourneyRequest(
                                planDraft, draft, server, scope, identity, account, principal, accounts, journal,
                                api, lease, entry, loaded, checkedCommandId, notice, context, message, response,
                                returnRead, coroutine, working, currentExternalBusy, permissionAction, scanSession,
                            )
                        },
                        modifier = actionModifier,
                        enabled = !busy,
                    ) { Text("요청 정리") }
                }
                // Resending applies only to return drafts, never to plan drafts, and goes through
                // the confirmation dialog.
                if (draft != null && checkedCommandId.value == commandId) {
                    OutlinedButton(
                        onClick = { confirmCommand.value = draft },
                        modifier = actionModifier,
                        enabled = loaded.value && !busy,
                    ) { Text("같은 요청 다시 보내기") }
                }
            }
        }

        if (plan?.mode == MobileJourneyMode.ROUND_TRIP && session == null && !blocked) {
            if (shipment.receiveReceipt == null) {
                Text("B에서 물품 인수를 확정하면 빈손 복귀를 시작할 수 있습니다.")
            } else {
                if (response.value?.returnTrackingSupported != true) {
                    Text("현재 서버의 복귀 추적 지원을 확인해야 합니다. 아래에서 상태를 새로 확인해 주세요.")
                }
                // A non-null GPS owner means an earlier sharing session still holds GPS, so
                // starting is held back until it clears.
                if (gpsOwner.value != null) {
                    Text("이전 위치 공유의 전송을 마무리하고 있습니다. 완료되면 복귀를 시작할 수 있습니다.")
                }
                Button(
                    onClick = {
                        startJourneyReturn(
                            busy, permissionLauncher, context, server, scope, identity, account, principal,
                            accounts, lease, journal, entry, loaded, api, response, returnRead, currentShipment,
                            checkedCommandId, notice, message, coroutine, working, currentExternalBusy,
                            permissionAction, scanSession, pendingLaunch,
                        )
                    },
                    modifier = actionModifier,
                    enabled = loaded.value &&
                        !busy &&
                        response.value?.canStartReturn == true &&
                        gpsOwner.value == null,
                ) { Text("빈손 복귀 시작") }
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
                val finishedAt = finishReceipt?.finishedAtEpochMs
                    ?: observation?.finishReceipt?.finishedAtEpochMs
                    ?: entry.value?.returnSnapshot?.finishReceipt?.finishedAtEpochMs
                Text(
                    "완료 시각 ${journeyTime(finishedAt)}\nB 인수와 재고는 그대로 유지됩니다.",
                )
            } else {
                if (!gpsActive) {
                    OutlinedButton(
                        onClick = {
                            resumeJourneyGps(
                                busy, permissionLauncher, context, server, scope, identity, account, principal,
                                accounts, lease, journal, entry, loaded, api, response, returnRead,
                                currentShipment, checkedCommandId, notice, message, coroutine, working,
                                currentExternalBusy, permissionAction, scanSession, pendingLaunch,
                            )
                        },
                        modifier = actionModifier,
                        enabled = loaded.value &&
                            !busy &&
                            !blocked &&
                            (gpsOwner.value == null || gpsOwner.value == "RETURN" && currentTracking != null),
                    ) { Text("복귀 GPS 공유 시작") }
                }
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
                    ) { Text("GPS 공유 일시 중지") }
                }
                // QR scanning and finishing are offered only once the observed status is ARRIVED.
                if (observation?.status == MobileReturnStatus.ARRIVED) {
                    OutlinedButton(
                        onClick = {
                            scanJourneyDestination(
                                session, busy, scanLauncher, context, notice, pendingLaunch, scanSession,
                            )
                        },
                        modifier = actionModifier,
                        enabled = loaded.value && !busy && !blocked,
                    ) { Text("QR 스캔하기") }
                    proof?.let {
                        Text(
                            text = "A 인증 확인 · ${journeyTime(it.verifiedAtEpochMs)}\n" +
                                "인증 유효 시각 ${journeyTime(it.expiresAtEpochMs)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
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
                    ) {
                        Text("복귀 완료")
                    }
                    if (blocked) {
                        Text(
                            "위의 요청 확인을 마치면 QR 인증과 종료를 진행할 수 있습니다.",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                TextButton(
                    onClick = { showDetails.value = !showDetails.value },
                    modifier = actionModifier,
                ) {
                    Text(if (showDetails.value) "자세한 상태 닫기" else "자세한 상태 보기")
                }
                // Details open automatically when tracking is BLOCKED, so the blocking message is
                // visible.
                if (showDetails.value || currentTracking?.phase == ReturnTrackingPhase.BLOCKED) {
                    currentTracking
                        ?.takeIf {
                            // The runtime message is hidden in resting phases, where it would not
                            // describe current work.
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

            // A finished run with no stored or raw location shows text instead of the route card.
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
                // A live sample is passed only while actively tracking an unfinished run.
                val sample = currentTracking?.lastRawLocation?.takeIf {
                    currentTracking.phase == ReturnTrackingPhase.TRACKING && !finished
                }
                // The return route ends at the plan's origin A. This throws if the session's plan
                // has no origin.
                val destination = requireNotNull(session.context.plan.origin).destination
                // Once finished, routing is disabled so no new location or route is requested.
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

        if (plan?.mode == MobileJourneyMode.ONE_WAY && shipment.receiveReceipt != null) {
            Text("편도 운행 완료 · B의 인수 영수증을 확인할 수 있습니다.")
        }
        TextButton(
            onClick = {
                work(
                    lease, coroutine, working, currentExternalBusy, permissionAction, scanSession, notice,
                    journal, scope, principal, entry, loaded,
                ) {
                    refresh(
                        server, scope, identity, account, principal, accounts, lease, journal, entry, loaded,
                        api, response, returnRead,
                    )
                }
            },
            modifier = actionModifier,
            enabled = !busy,
        ) {
            Text(if (working.value) "서버 상태 확인 중" else "서버 상태 새로고침")
        }
    }

    message.value?.let { text ->
        AlertDialog(
            onDismissRequest = { message.value = null },
            confirmButton = {
                TextButton(onClick = { message.value = null }) { Text("확인") }
            },
            title = { Text("안내") },
            text = { Text(text) },
        )
    }
    // The resend keeps the original request number; the dialog is the only path to it.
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
