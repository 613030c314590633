/*
 * Shows a card that lets a carrier resume or confirm deliveries left over from earlier sessions,
 * plus stored station verifications that have no delivery record. A load effect keyed on a
 * credential scope string and a refresh counter clears the UI state, takes an action lease from
 * DeliveryRecoveryConnectionGuard, reads both lists, and publishes them only if that lease and the
 * token store's credential generation are still current. Two further effects feed key changes and
 * guard stability into a shared readiness flag. Every action button is enabled only while the
 * records are available for the current lease, no sync is running, the connection is unchanged, a
 * bearer token is set and no tracking session is active.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.PendingStationVerification
import com.dorvonor.carrier.data.RecoverableDelivery
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingSession
import java.time.LocalDate

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DeliveryRecoveryContent(
    store: DeliveryRecoveryStore,
    config: ServerConfig,
    session: TrackingSession?,
    modifier: Modifier = Modifier,
    journal: StationVerificationJournal? = null,
    onDeliverySessionOpened: (() -> Unit)? = null,
    onRecoveredDeliveryCompleted: ((DeliveryRun, AuthenticatedDeliveryCompletion) -> Unit)? = null,
    onDeliveredFromRecovery: ((RecoverableDelivery) -> Unit)? = null,
    /** Increment when another queued delivery change needs both lists refreshed together. */
    refreshSignal: Int = 0,
    operationDateProvider: (() -> LocalDate)? = null,
) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Uses the caller's journal when one is given; otherwise it builds one tied to the application
    // context and keeps it across recompositions.
    val pendingVerificationJournal = journal
        ?: remember(context.applicationContext) {
            StationVerificationJournal(context.applicationContext)
        }
    // Plain remember state is rebuilt after activity recreation, so both lists always come from
    // the load effect; only the expanded flag is saveable.
    var deliveries by remember { mutableStateOf<List<RecoverableDelivery>>(emptyList()) }
    var pendingVerifications by remember {
        mutableStateOf<List<PendingStationVerification>>(emptyList())
    }
    val tokenStore = remember(context.applicationContext) {
        SecureTokenStore(context.applicationContext)
    }
    var error by remember { mutableStateOf<String?>(null) }
    var isSyncing by remember { mutableStateOf(false) }
    var isExpanded by rememberSaveable { mutableStateOf(false) }
    var recordsReady by remember { mutableStateOf(false) }
    // Holds the scope key that readiness was last set for, so a key change can be told apart from
    // a recomposition with the same key.
    val previousConnectionKey = remember { mutableStateOf<String?>(null) }
    // Kept as a state holder rather than a delegated var so the holder itself can be passed to
    // connectionActionsCurrent.
    val connectionReady = remember { mutableStateOf(false) }
    val connectionGuard = remember { DeliveryRecoveryConnectionGuard() }
    // Invalidates the current recovery action when the token, user, server, or scope changes.
    val recoveryScopeKey = remember(config) {
        listOf(
            DispatchCredentialLifecycle.serverScope(config),
            tokenStore.tokenStorageScope(),
            tokenStore.credentialGeneration.toString(),
            tokenStore.currentBearerToken().orEmpty(),
        ).joinToString("\u001F")
    }
    // A new scope key or a bumped refreshSignal restarts this effect, which cancels any load still
    // running for the old key.
    LaunchedEffect(recoveryScopeKey, refreshSignal) {
        // Everything shown is cleared before loading, so rows from a previous account or server
        // are never visible while the new load runs.
        connectionGuard.onScopeChanged(recoveryScopeKey)
        deliveries = emptyList()
        pendingVerifications = emptyList()
        error = null
        isSyncing = false
        recordsReady = false
        connectionReady.value = false
        previousConnectionKey.value = recoveryScopeKey
        val action = connectionGuard.beginAction(recoveryScopeKey)
        try {
            // Keeps both lists hidden until both loads finish for this exact credential scope.
            val loadedDeliveries = store.recoverableDeliveries()
            val loadedVerifications = pendingVerificationJournal.pendingScopes()
            // Both checks must pass before publishing. For example, if the lease was taken at
            // credential generation 3 and the token store reports 4 when the loads return, the
            // results are dropped and the lists stay empty.
            if (!action.isCurrent() || tokenStore.credentialGeneration != action.credentialGeneration) {
                return@LaunchedEffect
            }
            deliveries = loadedDeliveries
            pendingVerifications = loadedVerifications
            recordsReady = true
            connectionReady.value = true
        } catch (_: Throwable) {
            if (action.isCurrent() && tokenStore.credentialGeneration == action.credentialGeneration) {
                recordsReady = false
                connectionReady.value = false
                error = "브라우저에 현재 계정에 대한 안정적인 보관 공간이 필요합니다."
            }
        } finally {
            // Only the lease that is still current is closed; a lease replaced by a newer scope is
            // left for the guard to handle.
            if (action.isCurrent()) {
                action.completeSuccessfully()
            }
        }
    }
    val recoveryInputKey = recoveryScopeKey
    // Checks whether the action still belongs to the current scope.
    fun hasCurrentRecords(action: DeliveryRecoveryActionLease): Boolean {
        return action.isCurrent()
    }

    // True only after both loads finished for the current action.
    fun recordsAvailable(): Boolean {
        // recordsReady alone is not enough, because it stays true until the next load effect
        // resets it; the lease check also covers a scope change that has not yet been handled.
        return hasCurrentRecords(connectionGuard.currentAction()) && recordsReady
    }

    // Read during composition and used as an effect key below, so a change in the guard's
    // stability starts the next effect again.
    val connectionStable = connectionGuard.isStable(recoveryInputKey)
    // Invalidates the active action whenever the connection key changes.
    LaunchedEffect(recoveryInputKey) {
        // If the load effect has already recorded this key, nothing happens here; otherwise the
        // guard is told about the new configuration and readiness is withdrawn.
        val keyChanged = previousConnectionKey.value != recoveryInputKey
        if (keyChanged) {
            connectionGuard.onStableConfigurationChanged(recoveryInputKey)
            connectionReady.value = false
            previousConnectionKey.value = recoveryInputKey
        }
    }
    // Marks the connection as not ready once the guard reports it unstable.
    LaunchedEffect(recoveryInputKey, connectionStable) {
        // Only clears readiness; when the connection turns stable again, readiness comes back only
        // from a successful load.
        if (!connectionStable) {
            connectionReady.value = false
        }
    }

    // Checks that the connection still matches the one the records were loaded for.
    fun connectionUnchanged(): Boolean {
        return connectionActionsCurrent(
            guard = connectionGuard,
            recordsAvailable = { recordsAvailable() },
            connectionKey = recoveryInputKey,
            previousConnectionKey = previousConnectionKey.value,
            connectionReady = connectionReady,
        )
    }

    // Nothing is drawn while both lists are empty, which also covers the time while a load is
    // running.
    if (deliveries.isEmpty() && pendingVerifications.isEmpty()) return

    Card(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text("이전 배송 이어서 확인", style = MaterialTheme.typography.titleMedium)
            Text(
                "앱이 종료되어도 원래 운송으로 이어갑니다. 인증·완료 확인은 GPS를 켜지 않으며, 위치 공유는 '원래 배송 계속하기'에서 직접 재개해야 합니다.",
            )
            if (session != null) {
                Text(
                    "현재 배송을 진행 중입니다. 다른 운송의 복구·완료 확인은 추적 종료 후 사용할 수 있습니다.",
                )
            }
            // The note about unverified proofs from an earlier app build is shown only when the
            // card is expanded and the loaded records belong to the current lease.
            if (isExpanded && recordsAvailable()) {
                Text(
                    "검토용 이전 버전의 미확인 인증은 운송 정보가 없어 자동 복구할 수 없습니다. 앱 데이터를 지우지 말고 관리자에게 요청 ID 대조를 요청하세요.",
                )
            }
            deliveries.forEach { delivery ->
                HorizontalDivider()
                Text(delivery.run.destination.label, style = MaterialTheme.typography.titleSmall)
                // Null cargo parts are dropped before joining; with description Pallets, quantity
                // 12 and no unit, the line reads Pallets · 12.
                Text(
                    listOf(
                        delivery.run.cargo.description,
                        delivery.run.cargo.quantity?.toString(),
                        delivery.run.cargo.unit,
                    ).filterNotNull().joinToString(" · "),
                )
                Text(
                    "운송 ${delivery.run.session.tripId}\n세션 ${delivery.run.session.sessionId}",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Evaluated per row during composition, so every button in the row switches off
                // together when any gate fails, including while a tracking session is running.
                val actionAvailable =
                    recordsAvailable() && !isSyncing && connectionUnchanged() && config.bearerToken.isNotBlank() &&
                        session == null
                // Order matters: a delivery the server has already confirmed offers only a
                // recheck, even if it still holds a proof, and a stored proof is preferred over
                // capturing again.
                when {
                    delivery.deliveredAtEpochMillis != null -> {
                        Text("서버 배송 완료 확인됨")
                        OutlinedButton(
                            enabled = actionAvailable,
                            onClick = { confirmDeliveredRecovery(delivery) },
                        ) {
                            Text("기록된 완료 시각으로 재확인")
                        }
                    }
                    delivery.proof != null -> {
                        Button(
                            enabled = actionAvailable,
                            onClick = { showProof(delivery) },
                        ) {
                            Text("원본 QR과 전송할 데이터 확인")
                        }
                    }
                    else -> {
                        if (delivery.needsFreshProof) {
                            Text(
                                "인증 유효 시간이 지났습니다. 원래 배송을 재개해 현재 위치를 동기화한 뒤, 거점의 새 QR을 촬영해 주세요.",
                            )
                        }
                        // A pending journal entry belongs to this delivery when its fingerprint
                        // equals the fingerprint of the delivery's scope; only then is the
                        // already-sent check offered.
                        val hasPendingVerification = pendingVerifications.any {
                            it.scopeFingerprint == delivery.scope.fingerprint()
                        }
                        if (hasPendingVerification) {
                            OutlinedButton(
                                enabled = actionAvailable,
                                onClick = {
                                    confirmPendingRecovery(delivery, config, scope, pendingVerificationJournal)
                                },
                            ) {
                                Text("이미 전송한 인증 확인")
                            }
                        }
                        OutlinedButton(
                            enabled = actionAvailable,
                            onClick = {
                                launchProofCapture(delivery, context)
                            },
                        ) {
                            Text("인증을 다시 촬영하거나 내용 확인")
                        }
                    }
                }
                // Shown only for deliveries without a recorded delivery time and only when the
                // host passed a callback; the local mark runs before the host is told.
                if (delivery.deliveredAtEpochMillis == null && onDeliveredFromRecovery != null) {
                    OutlinedButton(
                        enabled = actionAvailable,
                        onClick = {
                            markDeliveredFromRecovery(delivery)
                            onDeliveredFromRecovery?.invoke(delivery)
                        },
                    ) {
                        Text("배송 완료 처리")
                    }
                }
            }
            pendingVerifications.forEach { pending ->
                val verificationScope = pending.scope ?: return@forEach
                Text(
                    "운송 ${verificationScope.tripId} · 저장된 목적지·물품 정보가 없어 " +
                        "인증만 복구합니다. 완료 처리는 관리자에게 확인하세요.",
                )
                // Uses the same gates as the delivery rows, since these entries have no delivery
                // to derive a row state from.
                OutlinedButton(
                    enabled = recordsAvailable() && !isSyncing && connectionUnchanged() &&
                        config.bearerToken.isNotBlank() && session == null,
                    onClick = {
                        retryVerificationScope(verificationScope, config, pendingVerificationJournal)
                    },
                ) { Text("저장된 인증 다시 전송") }
                OutlinedButton(
                    enabled = recordsAvailable() && !isSyncing && connectionUnchanged() &&
                        config.bearerToken.isNotBlank() && session == null,
                    onClick = {
                        scanVerificationScope(verificationScope, context)
                    },
                ) {
                    Text("원본 QR을 다시 촬영해 인증 복구")
                }
            }
            // The load error is shown below all rows, but only while at least one list holds
            // entries, because of the empty check above.
            error?.let { Text(it) }
        }
    }
}
