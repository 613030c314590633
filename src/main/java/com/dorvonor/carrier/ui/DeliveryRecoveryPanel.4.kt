/*
 * Runs a recovery screen for an earlier station arrival check. It first probes a store, created
 * fresh for each epoch, until both of its records report available. Only then does it offer a QR
 * rescan or a manual retry with a token and an event ID. Every attempt goes through verify(),
 * which sends the journaled request to the station API, may swap its token once and re-send, then
 * either discards the request or completes it into the journal. After each slow step it checks
 * that the connection, identity and server are still the ones the request began with. Finishing an
 * attempt bumps the epoch, which throws away all per-store state; only the message survives the
 * bump.
 */
package com.dorvonor.carrier.ui

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorvonor.carrier.data.StationApiClient
import com.dorvonor.carrier.data.StationApiOutcome
import com.dorvonor.carrier.data.StationVerificationJournal
import com.dorvonor.carrier.data.StationVerificationScope
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import com.dorvonor.carrier.update.CustodyUpdateAdmission
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Requests always use snapshot. The server parameter is only compared with snapshot, so verify()
 * keeps going only while the newest server equals the snapshot the block was rendered with.
 */
@Composable
internal fun DeliveryRecoveryContent(
    snapshot: ServerConfig,
    server: ServerConfig,
    organizationId: String?,
    deviceId: String,
    secrets: SecureSecretStore,
    journal: StationVerificationJournal,
    onProofSaved: (VerifiedStationArrivalProof) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each finished verify attempt adds one to this, which re-keys the block below and so builds a
    // new store and fresh availability state.
    var epoch by remember { mutableIntStateOf(0) }
    // Kept outside the keyed block, so the result of an attempt outlasts the epoch bump after it.
    var message by remember { mutableStateOf<String?>(null) }
    // Holds the guard built from the newest parameters, so lambdas captured in an older
    // composition can tell whether they are stale.
    val latestConnection = rememberUpdatedState(
        DeliveryRecoveryConnectionGuard(snapshot, organizationId, deviceId)
    )
    val currentServer by rememberUpdatedState(server)
    val currentIdentity by rememberUpdatedState(organizationId to deviceId)
    // A change to any of these four keys drops every remembered value and effect inside, including
    // the store and its DisposableEffect.
    key(snapshot, organizationId, deviceId, epoch) {
        val connection = DeliveryRecoveryConnectionGuard(snapshot, organizationId, deviceId)
        val currentConnection = { latestConnection.value }
        val lifecycleOwner = LocalLifecycleOwner.current
        val store = remember(epoch) { DeliveryRecoveryStoreRegistry.create(context, secrets) }
        var scanScope by remember { mutableStateOf<StationVerificationScope?>(null) }
        var pendingWarning by remember(store) { mutableStateOf<PendingStationWarning?>(null) }
        var manualToken by remember(store) { mutableStateOf("") }
        var accessEventIdValue by remember(store) { mutableStateOf("") }
        var busy by remember(store) { mutableStateOf(false) }
        var storeFirstAvailable by remember(store) { mutableStateOf<Boolean?>(null) }
        var storeSecondAvailable by remember(store) { mutableStateOf<Boolean?>(null) }
        val pendingLoading = remember(store) { mutableStateOf(true) }
        val pendingError = remember(store) { mutableStateOf(false) }
        // Destroys the store when this block leaves composition, for example after an epoch bump,
        // so each store lives no longer than the block that created it.
        DisposableEffect(store) { onDispose { store.destroy() } }

        // Records only count while the rendered connection is still the current one.
        fun recordsAvailable(): Boolean {
            val current = currentConnection()
            return connection == current &&
                storeFirstAvailable == true &&
                storeSecondAvailable == true
        }

        // All four checks must hold. For example, if server moves away from snapshot while a
        // request is in flight, currentServer no longer equals upload and every later result is
        // dropped.
        fun connectionUnchanged(upload: ServerConfig): Boolean {
            val current = currentConnection()
            return connection == current &&
                organizationId == currentIdentity.first &&
                deviceId == currentIdentity.second &&
                upload == currentServer
        }

        // Only the organization is compared; trip and session are checked against the proof after
        // a successful response.
        fun matches(target: StationVerificationScope): Boolean =
            connection.organizationId == target.organizationId

        // Results are applied only if the server, identity and connection did not change meanwhile.
        fun verify(target: StationVerificationScope, newToken: String) {
            // Each of these cases returns silently with no message: records not ready, an attempt
            // already running, a changed connection, a blank bearer token or an organization
            // mismatch.
            if (!recordsAvailable() || busy || !connectionUnchanged(snapshot) ||
                snapshot.bearerToken.isBlank() || !matches(target)
            ) return
            // A null admission means no work may start; the user is asked to finish or cancel the
            // update installation first, and busy stays false.
            val admission = CustodyUpdateAdmission.tryEnterWork()
            if (admission == null) {
                message = "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
                return
            }
            busy = true
            message = "이전 운송의 인증 결과를 확인합니다. 위치 공유는 시작하지 않습니다."
            scope.launch {
                try {
                    // Loads the journaled request for this scope; it is a var because a token
                    // replacement below returns a new request.
                    var request = withContext(Dispatchers.IO) { journal.pendingFor(target, newToken) }

                    // Reads request when called rather than when defined, so the second send after
                    // replaceToken carries the new token and verification ID.
                    fun send(): StationApiOutcome<VerifiedStationArrivalProof> =
                        StationApiClient().verify(
                            snapshot.baseUrl,
                            snapshot.bearerToken,
                            request.token,
                            request.verificationId,
                            target.session(),
                            deviceId
                        )

                    if (!connectionUnchanged(snapshot)) return@launch
                    var result = withContext(Dispatchers.IO) { send() }
                    if (!connectionUnchanged(snapshot)) return@launch
                    // Re-sends once at most. Example: the first send fails with
                    // permitsQrReplacement, the scanned token is "B" and the journaled token is
                    // "A", so the journal takes "B" and the request goes out again. A blank
                    // newToken never triggers this.
                    if (result is StationApiOutcome.Failure && result.permitsQrReplacement &&
                        newToken.isNotBlank() && newToken != request.token
                    ) {
                        request = withContext(Dispatchers.IO) { journal.replaceToken(target, newToken) }
                        if (!connectionUnchanged(snapshot)) return@launch
                        result = withContext(Dispatchers.IO) { send() }
                    }
                    if (!connectionUnchanged(snapshot)) {
                        message = "서버 연결 또는 운송이 변경되어 이전 결과를 적용하지 않았습니다. 저장된 요청으로 다시 확인할 수 있습니다."
                        return@launch
                    }
                    when (result) {
                        is StationApiOutcome.Failure -> {
                            // Only a failure that allows QR replacement clears the draft and
                            // discards the request, so the next attempt needs a new scan. Other
                            // failures leave the request in the journal for a later retry.
                            if (result.permitsQrReplacement) {
                                withContext(Dispatchers.IO) {
                                    store.clearReplacementDraft(target)
                                    journal.discard(request)
                                }
                            }
                            message = result.message + (
                                if (result.permitsQrReplacement) {
                                    " 현재 QR을 다시 촬영하세요."
                                } else {
                                    " 요청은 보존했습니다. 휴대폰 승인 또는 연결을 복구한 뒤 다시 확인하세요."
                                }
                                )
                        }
                        is StationApiOutcome.Success -> {
                            val proof = result.value
                            // If any field differs, an IllegalArgumentException is thrown and
                            // caught below. The user sees the save-failure message and
                            // journal.complete is never called.
                            require(
                                proof.verificationId == request.verificationId &&
                                    proof.organizationId == target.organizationId &&
                                    proof.tripId == target.tripId &&
                                    proof.sessionId == target.sessionId
                            )
                            // When this returns false, onProofSaved is not called and the message
                            // names the trip whose records the administrator should check.
                            val saved = withContext(Dispatchers.IO) { journal.complete(request, proof, store) }
                            // If the connection changed during the save, the attempt ends without
                            // calling onProofSaved and without setting a new message.
                            if (!connectionUnchanged(snapshot)) return@launch
                            if (!saved) {
                                message = "서버 도착 인증은 확인했지만 원래 배송지·물품 기록이 없어 완료 처리는 할 수 없습니다. 원래 인증 요청을 보존했습니다. 관리자에게 운송 " +
                                    target.tripId +
                                    "의 기록 확인을 요청하세요."
                            } else {
                                onProofSaved(proof)
                                message = proof.stationLabel +
                                    "의 이전 도착 인증을 복구했습니다. 물품을 실제로 전달했다면 아래 완료 확인으로 이어가세요."
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // Rethrown so that cancellation propagates; the finally block still runs
                    // before it does.
                    throw e
                } catch (e: Exception) {
                    message = "복구 결과를 안전하게 저장하지 못했습니다. 기존 요청을 보존했으니 다시 확인해 주세요."
                } finally {
                    // Runs on every path, including the early return@launch exits. busy is
                    // cleared, and the epoch bump rebuilds the store so availability is probed
                    // again.
                    busy = false
                    epoch += 1
                }
            }.invokeOnCompletion { admission.close() }
        }

        val scanner = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            val target = scanScope
            // Cleared before the checks, so each scope is used by at most one scanner result.
            scanScope = null
            val value = result.data?.getStringExtra("qr_value")
            // A cancelled scan, a missing qr_value extra or a blank value ends here without
            // calling verify().
            if (target == null || result.resultCode != Activity.RESULT_OK || value.isNullOrBlank()) return@rememberLauncherForActivityResult
            verify(target, value)
        }
        DisposableEffect(lifecycleOwner, store) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_STOP && !busy) {
                    scanScope = null
                    pendingWarning = null
                    manualToken = ""
                    accessEventIdValue = ""
                    message = null
                    pendingLoading.value = true
                    pendingError.value = false
                    // Availability is probed again when the screen returns to the foreground.
                    storeFirstAvailable = null
                    // Setting both flags back to null changes the keys of the LaunchedEffect
                    // below, and that starts a new probe.
                    storeSecondAvailable = null
                }
            }
            lifecycleOwner.lifecycle.addObserver(observer)
            onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
        }
        val currentAvailability = remember(store) {
            {
                // When this store is no longer the current connection's store, loading is turned
                // off and both flags stay as they were. The block then shows only the checking
                // text, with no retry button.
                val renderedStore = store == latestConnection.value.store
                pendingLoading.value = renderedStore
                pendingError.value = false
                if (renderedStore) {
                    // A thrown probe counts as unavailable and raises the error flag, which shows
                    // the retry button.
                    val first = runCatching { store.firstAvailable() }.getOrElse {
                        pendingError.value = true
                        false
                    }
                    val second = runCatching { store.secondAvailable() }.getOrElse {
                        pendingError.value = true
                        false
                    }
                    storeFirstAvailable = first
                    storeSecondAvailable = second
                    pendingLoading.value = false
                }
                Unit
            }
        }
        // Re-runs whenever either flag changes and is not yet true. Example: null/null leads to a
        // probe that returns false/false; the keys changed, so it probes once more, and if it gets
        // false/false again it stops because the keys no longer change.
        LaunchedEffect(storeFirstAvailable, storeSecondAvailable) {
            if (storeFirstAvailable != true || storeSecondAvailable != true) currentAvailability()
        }
        // Until both records are available for the current connection, only the checking text (and
        // a retry button on error) is drawn, and return@key skips the rest of the block.
        val available = recordsAvailable()
        if (!available) {
            Column {
                Text("이전 도착 인증 기록을 확인하는 중입니다.", style = MaterialTheme.typography.bodyMedium)
                if (pendingError.value) {
                    TextButton(onClick = currentAvailability, enabled = !busy) {
                        Text("다시 확인")
                    }
                }
            }
            return@key
        }
        val activePending = pendingWarning
        if (activePending != null) AlertDialog(
            onDismissRequest = {},
            title = { Text("삭제된 QR이 이미 사용됨") },
            text = {
                Text(
                    "QR이 화물에서 삭제된 뒤 다른 휴대폰이 도착 기록을 처리했을 수 있습니다. " +
                        "QR 재생성 이력을 관리자에게 확인받은 경우에만 복구를 계속하세요."
                )
            },
            confirmButton = {
                OutlinedButton(onClick = {
                    pendingWarning = null
                    verify(activePending.scope, "")
                }) {
                    Text("QR 재생성 이력 확인 후 계속")
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingWarning = null }) {
                    Text("QR 다시 촬영")
                }
            }
        )
        DeliverySection {
            SectionTitle("인증된 이전 도착 복구")
            Text(
                "디지털 증거가 확인되면 현재 탄소 기록 전송 상태와 독립적으로 서버 감사 이벤트를 보존한 뒤, 휴대폰에 고정된 위치 증거로 이전 도착을 복구합니다.",
                style = MaterialTheme.typography.bodyMedium
            )
            pendingWarning?.let {
                Button(
                    onClick = { pendingWarning = null },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("새 QR을 초기화하지 않고 이어서 교정")
                }
                TextButton(
                    enabled = !busy,
                    onClick = {
                        pendingWarning = null
                        verify(it.scope, it.token)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("현재 검증 재시도")
                }
                TextButton(
                    onClick = { pendingWarning = null },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("요청 보존 후 서버와 기기 확인")
                }
            }
            // Stays visible while the store is loading or a probe failed, so a store that is still
            // loading or failing is not shown as empty.
            if (pendingLoading.value || pendingError.value) {
                Column {
                    Text("보존된 이전 도착 복구 요청을 확인하는 중입니다.", style = MaterialTheme.typography.bodyMedium)
                    if (pendingError.value) {
                        TextButton(onClick = currentAvailability, enabled = !busy) {
                            Text("다시 확인")
                        }
                    }
                }
            }
            if (pendingLoading.value || pendingError.value) {
                // Initial/retry readiness is visibly distinct from an empty recovery store.
            } else pendingStationVerification()?.let { pending ->
                Text("보존된 이전 도착 복구 요청이 자동 재시도를 기다리고 있습니다.", style = MaterialTheme.typography.bodyMedium)
                OutlinedTextField(
                    value = manualToken,
                    onValueChange = { manualToken = it },
                    label = { Text("서버가 발급한 원래 상치 도착 확인 토큰") },
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                    modifier = Modifier.fillMaxWidth()
                )
                OutlinedTextField(
                    value = accessEventIdValue,
                    onValueChange = { accessEventIdValue = it },
                    label = { Text("보호 목록 수신자에게 발급된 수령 이벤트 ID") },
                    keyboardOptions = KeyboardOptions(autoCorrectEnabled = false),
                    modifier = Modifier.fillMaxWidth()
                )
                // The prefix check runs on the untrimmed text, so a token typed with a leading
                // space keeps the button disabled. Both values are trimmed and joined with a NUL
                // character into the single token string that verify() passes to the journal.
                Button(
                    enabled = !busy && manualToken.startsWith("sdt_") && accessEventIdValue.isNotBlank(),
                    onClick = {
                        verify(
                            pending.scope,
                            manualToken.trim() + "\u0000" + accessEventIdValue.trim()
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("원래 요청과 감사 ID로 재시도") }
            } ?: run {
                // The scanner's result comes back through the launcher callback above, which reads
                // the qr_value extra.
                PrimaryAction(
                    text = "보호된 QR 화물 재촬영",
                    enabled = !busy,
                    onClick = {
                        scanner.launch(Intent(context, QrScannerActivity::class.java))
                    }
                )
            }
            // Drawn last. Because message lives outside the keyed block, the outcome of the
            // previous attempt still shows after the epoch bump.
            message?.let { DeliveryMessage(it) }
        }
    }
}
