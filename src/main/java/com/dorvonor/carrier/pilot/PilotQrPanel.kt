/*
 * Renders a card that opens the QR scanner for a practice scan or a real stop scan, has the server
 * check each scanned value, and for a stop asks the driver to confirm before a verify command is
 * sent. The activity-result callback compares the purpose the server reports with the purpose set
 * by runLaunch. runLaunch must therefore run before each scan. Every network call goes through
 * runWork, which runs it on the IO dispatcher, holds the shared busy flag, and writes failures
 * into the shared message. A stop scan parks the server response and the raw token in pendingRun
 * and qrToken, and these drive the confirmation dialog. The verify request is written to the store
 * under pending_verify before it is sent, and it is removed only after a matching receipt comes
 * back.
 */
package com.dorvonor.carrier.pilot

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.QrScannerActivity
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val qrRecognitionLabel: @Composable RowScope.() -> Unit = { Text("QR 인식 시험 · 재고 변경 없음") }

private val pcQrLinkLabel: @Composable RowScope.() -> Unit = { Text("PC에 QR 시험 화면 링크 보내기") }

private val currentQrTerminalLabel: @Composable RowScope.() -> Unit = { Text("현재 목적지의 QR 단말기 연결") }

private val sendLinkLabel: @Composable RowScope.() -> Unit = { Text("연결 링크 보내기") }

private val qrCloseLabel: @Composable RowScope.() -> Unit = { Text("닫기") }

private val targetTerminalLabel: @Composable () -> Unit = { Text("목적지 단말기 연결") }

private val linkSendHint: @Composable () -> Unit = { Text("링크를 목적지의 PC 또는 다른 휴대폰으로 보내고 그 기기에서 열어 주세요. 이 링크에는 현재 목적지의 QR 표시 권한만 있습니다. 공개 게시판에는 올리지 마세요.") }

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("취소") }

private val targetQrConfirmedLabel: @Composable () -> Unit = { Text("목적지 QR 확인됨") }

@Composable
fun PilotQrPanel(
    store: PilotStore,
    run: JSONObject?,
    disabled: Boolean,
    showDemo: Boolean = true,
    showVisit: Boolean = true,
    onChanged: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // busy, pendingRun, qrToken and terminalUrl use remember only, while purpose, message and the
    // help toggle use rememberSaveable. A parked scan or an open link dialog is therefore lost
    // when the activity is recreated, but the last message and the scan purpose survive.
    val busy = remember { mutableStateOf(false) }
    // Written by runLaunch before each scan and read back in the result callback to judge the
    // server response. DEMO is only the starting value.
    val purpose = rememberSaveable { mutableStateOf("DEMO") }
    val message = rememberSaveable { mutableStateOf("") }
    val pendingRun = remember { mutableStateOf<JSONObject?>(null) }
    val qrToken = remember { mutableStateOf<String?>(null) }
    val terminalUrl = remember { mutableStateOf<String?>(null) }
    val showTerminalHelp = rememberSaveable { mutableStateOf(false) }
    // A non-OK result code, such as the user backing out of the scanner, only sets a message.
    // Nothing is sent to the server and the stored run state is left untouched.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != android.app.Activity.RESULT_OK) {
            message.value = "촬영을 취소했습니다. 운행 기록은 그대로 유지됩니다."
            return@rememberLauncherForActivityResult
        }
        // The scanner returns its value in the qr_value extra. A missing extra, a value longer
        // than 2048 characters, or one without the GPSP3. prefix is rejected here, before any
        // network call.
        val scanned = result.data?.getStringExtra("qr_value")
        // Only QR codes carrying this app's prefix are accepted.
        if (scanned == null || scanned.length > 2048 || !scanned.startsWith("GPSP3.")) {
            message.value = "이 앱의 목적지 QR 또는 인식 시험 QR을 찍어 주세요. 일반 링크와 물품 라벨은 인증용이 아닙니다."
            return@rememberLauncherForActivityResult
        }
        // If a call is already in flight or the panel is disabled, runWork returns at once and
        // this scan is dropped without a message.
        runWork(disabled, scope, busy, message, onChanged, {
            PilotApi(store).call("qr-check", JSONObject().put("qr_token", scanned))
        }, { response ->
            if (!response.optBoolean("verified") || response.optString("purpose") != purpose.value) {
                message.value = if (purpose.value == "DEMO") {
                    "목적지 QR입니다. ‘목적지 QR 스캔’에서 확인해 주세요."
                } else {
                    "인식 시험용 QR입니다. 목적지 단말기의 QR을 찍어 주세요."
                }
            } else if (purpose.value == "DEMO") {
                // A practice success only stores a notice under qr_success_notice. No run state is
                // changed.
                store.put("qr_success_notice", PilotQrSuccess.demo(response).toString())
                message.value = "QR 인식 · 서버 확인 성공!\nGPS, 재고, 운행 기록은 바뀌지 않았습니다."
            } else {
                // A stop scan submits nothing yet. The response and the raw token are parked so
                // the confirmation dialog opens, and the later verify call can send the same token
                // again.
                pendingRun.value = response
                qrToken.value = scanned
            }
        })
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // next_visit is an index into the visits array. If the run, the array or the index is
            // missing (for example the default -1), next is null and the title falls back to the
            // arrival wording.
            val next = run?.optJSONArray("visits")?.optJSONObject(run.optInt("next_visit", -1))
            val returnVisit = next?.optString("kind") == "RETURN"
            Text(
                when {
                    // The practice title wins whenever showDemo is on, even when the visit section
                    // is shown too.
                    !showVisit || showDemo -> "QR 인식 연습"
                    returnVisit -> "출발지에 돌아오셨나요?"
                    else -> "목적지에 도착하셨나요?"
                },
                style = MaterialTheme.typography.titleMedium
            )
            if (showDemo) {
                Text("먼저 PC에서 QR 시험 화면을 열고 휴대폰으로 찍어 보세요. 출발하거나 GPS를 켤 필요가 없습니다.",
                    style = MaterialTheme.typography.bodySmall)
                OutlinedButton(
                    onClick = { runLaunch(launcher, context, purpose, pendingRun, qrToken, message, "DEMO") },
                    Modifier.fillMaxWidth(),
                    enabled = !busy.value && !disabled
                ) { Text("목적지 QR 스캔") }
                // Only shares a fixed link without any server call, so it is blocked while busy
                // but not when the panel is disabled.
                TextButton(
                    onClick = { shareLink(context, "https://pilot.example/qr") },
                    enabled = !busy.value
                ) { Text("단말기에 링크 보내기") }
            }
            // Visit controls appear only for an ACTIVE run. Inside this branch run is known to be
            // non-null, which lets the terminal-link call read its id.
            if (showVisit && run?.optString("status") == "ACTIVE") {
                Text("안전한 곳에 정차한 뒤 현장의 QR을 찍어 주세요.", style = MaterialTheme.typography.bodySmall)
                Button(
                    onClick = { runLaunch(launcher, context, purpose, pendingRun, qrToken, message, "VISIT") },
                    Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    enabled = !busy.value && !disabled && store.get("pending_verify") == null
                ) { Text(if (returnVisit) "복귀 QR 확인" else "목적지 QR 스캔") }
                TextButton(
                    onClick = { showTerminalHelp.value = !showTerminalHelp.value },
                    enabled = !busy.value && !disabled,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        if (showTerminalHelp.value) {
                            "단말기 연결 안내 접기"
                        } else {
                            "현장에 QR 단말기가 없나요?"
                        }
                    )
                }
                if (showTerminalHelp.value) {
                    Text(
                        "목적지의 PC·다른 휴대폰에 임시 QR 화면을 연결합니다. 연결은 2시간 유효하며 새 링크를 만들면 이전 연결은 해제됩니다.",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Asks the server for a terminal token for this run. On success it builds the
                    // link, and setting terminalUrl opens the link dialog below.
                    OutlinedButton(
                        onClick = {
                            // The terminal token travels in the URL fragment, which browsers do not send to the server.
                            runWork(disabled, scope, busy, message, onChanged, {
                                PilotApi(
                                    store
                                ).call(
                                    "terminal-link",
                                    JSONObject().put("run_id", run.getString("id"))
                                )
                            }, { response ->
                                terminalUrl.value =
                                    "https://pilot.example/qr#terminal=" +
                                        response.getString("terminal_token")
                            })
                        },
                        Modifier.fillMaxWidth(),
                        enabled = !busy.value && !disabled
                    ) {
                        Text("단말기 연결 안내 열기")
                    }
                }
            }
            // The progress bar and the message line are shared by every call made through runWork,
            // so they show whichever call ran last.
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (message.value.isNotBlank()) Text(message.value, style = MaterialTheme.typography.bodyMedium)
        }
    }
    // Shown while terminalUrl holds a link. Sharing leaves the dialog open so the link can be sent
    // again, and either dismissal clears it.
    terminalUrl.value?.let { url ->
        AlertDialog(
            onDismissRequest = { terminalUrl.value = null }, title = { Text("단말기 연결") },
            text = { Text("2시간 동안 유효한 연결 링크입니다.") },
            confirmButton = {
                Button(onClick = { shareLink(context, url) }) {
                    Text("PC 또는 단말기에 링크 보내기")
                }
            }, dismissButton = { TextButton(onClick = { terminalUrl.value = null }) { Text("닫기") } })
    }
    // Confirmation for a parked stop scan. Its label, kind, run_id and quantity come from the
    // qr-check response, and outside taps do not close it while a call is running.
    pendingRun.value?.let { candidate ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) { pendingRun.value = null; qrToken.value = null } },
            title = { Text("이 경유지에 도착했나요?") },
            text = {
                Text(
                    "${candidate.getString("label")}\n${when (candidate.getString("kind")) {
                        "HANDOFF" -> "시험 물품 30개를 인계했나요?"
                        "RETURN" -> "빈손으로 출발지에 돌아왔나요?"
                        else -> "이 경유지에 도착했나요?"
                    }}\n확인 버튼을 눌러야 서버에 반영됩니다. GPS 도착 여부를 함께 검사합니다."
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        val token = qrToken.value
                        if (token != null) {
                            // The work block captures the token and the candidate. Clearing the
                            // dialog state afterwards does not change what is sent.
                            runWork(disabled, scope, busy, message, onChanged, {
                                // Persist the generated command before the network call.
                                if (store.get("pending_verify") != null) {
                                    // An earlier stored request blocks a second command. runWork
                                    // turns the thrown message into the panel message.
                                    throw IllegalArgumentException("이전 인증 결과를 먼저 다시 확인해 주세요.")
                                }
                                // Each confirmation tap builds a distinct command_id from the qr-
                                // prefix and a random UUID. That same id is then looked for in the
                                // returned receipts.
                                val request = JSONObject()
                                    .put("run_id", candidate.getString("run_id"))
                                    .put("command_id", "qr-" + UUID.randomUUID())
                                    .put("qr_token", token)
                                    .put("confirm_quantity", candidate.getInt("quantity"))
                                store.put("pending_verify", request.toString())
                                try {
                                    val response = PilotApi(store).call("verify", request)
                                    // Success only counts once the server's receipts contain this command_id.
                                    val receipts = response.getJSONObject("run").getJSONArray("receipts")
                                    // A linear scan of the returned receipts for the command_id
                                    // just sent. When none matches, the throw skips the removals
                                    // below, so pending_verify stays stored.
                                    var confirmed = false
                                    for (i in 0 until receipts.length()) {
                                        if (receipts.getJSONObject(i)
                                                .optString("command_id") == request.getString("command_id")
                                        ) {
                                            confirmed = true
                                            break
                                        }
                                    }
                                    if (!confirmed) {
                                        throw IllegalArgumentException("인증 영수증을 다시 확인해 주세요.")
                                    }
                                    // The snapshot, the success notice and the removal of
                                    // pending_verify and challenge happen only after the receipt
                                    // matches. Any earlier exception leaves the stored request in
                                    // place.
                                    store.saveSnapshot(response)
                                    store.put(
                                        "qr_success_notice",
                                        PilotQrSuccess.visit(response, request.getString("command_id")).toString()
                                    )
                                    store.remove("pending_verify")
                                    store.remove("challenge")
                                    response
                                } catch (e: PilotApiException) {
                                    // Rejections that need a fresh scan drop the pending command;
                                    // otherwise it is kept for a retry.
                                    if (qrRequestMustBeRescanned(e.code)) {
                                        store.remove("pending_verify")
                                    }
                                    // Rethrown so runWork shows the message and calls onChanged,
                                    // whether or not the request was dropped.
                                    throw e
                                }
                            }, {
                                // Runs on the coroutine scope after verify returns and clears the
                                // dialog state again.
                                message.value = "목적지 QR 인증이 서버에 반영되었습니다."
                                pendingRun.value = null
                                qrToken.value = null
                            })
                            // The dialog state is cleared right after runWork is started, so the
                            // dialog closes without waiting for the call to finish.
                            pendingRun.value = null; qrToken.value = null
                        }
                    },
                    enabled = !busy.value && !disabled
                ) {
                    // The button label follows the same kind values as the question text, with a
                    // generic stop label for any other kind.
                    Text(
                        when (candidate.getString("kind")) {
                            "HANDOFF" -> "30개 인계 확인"
                            "RETURN" -> "복귀 확인 · 운행 종료"
                            else -> "경유 확인"
                        }
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { pendingRun.value = null; qrToken.value = null },
                    enabled = !busy.value
                ) { Text("취소") }
            }
        )
    }
}

/**
 * Runs block on the IO dispatcher and passes its result to success back on the launching scope,
 * keeping busy set for the whole call. It returns without doing anything when busy is already set
 * or disabled is true. busy is set synchronously before launch, so calls sharing one busy flag do
 * not overlap.
 */
private fun runWork(
    disabled: Boolean,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    onChanged: () -> Unit,
    block: () -> JSONObject,
    success: (JSONObject) -> Unit
) {
    if (busy.value || disabled) return
    busy.value = true
    // The old message is cleared before the call, so a stale error does not stay next to the
    // progress bar.
    message.value = ""
    scope.launch {
        try {
            success(withContext(Dispatchers.IO) { block() })
            onChanged()
        } catch (exception: Exception) {
            // Cancellation is rethrown so that leaving the screen shows no error. Any other
            // exception's message becomes the panel message, with a fixed fallback when the
            // message is null.
            if (exception is CancellationException) throw exception
            message.value = exception.message ?: "서버 확인을 마치지 못했습니다. 다시 시도해 주세요."
            onChanged() // The stored pending state may have changed.
        } finally {
            // busy is cleared in every case, including cancellation.
            busy.value = false
        }
    }
}

/**
 * Sets the purpose and clears any parked scan and message before the scanner opens. The
 * scan_purpose extra tells the scanner its mode: DEMO maps to PILOT_DEMO and any other type to
 * PILOT_VISIT.
 */
private fun runLaunch(
    launcher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    context: Context,
    purpose: MutableState<String>,
    pendingRun: MutableState<JSONObject?>,
    qrToken: MutableState<String?>,
    message: MutableState<String>,
    type: String
) {
    purpose.value = type; pendingRun.value = null; qrToken.value = null; message.value = ""
    launcher.launch(Intent(context, QrScannerActivity::class.java)
        .putExtra("scan_purpose", if (type == "DEMO") "PILOT_DEMO" else "PILOT_VISIT"))
}

/**
 * Opens the system share chooser with the link as plain text.
 */
private fun shareLink(context: Context, link: String) {
    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, link), "PC 또는 단말기에 링크 보내기"))
}
