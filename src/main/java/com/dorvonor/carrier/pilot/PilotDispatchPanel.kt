/*
 * Runs the dispatch flow from a QR code. The outlined button shares a link to the origin terminal,
 * and the main button either scans a QR or resends a start request that was saved earlier. A
 * scanned QR is checked with "qr-check". Only a DISPATCH purpose opens the confirmation dialog,
 * and confirming it calls dispatch with the scanned token. Every network call goes through
 * runTask, which runs it on the IO dispatcher under PilotSync.mutex and toggles busy. The
 * "pending_start" key in store holds the start request until it succeeds or fails for good, so the
 * UI offers to resend it instead of scanning again.
 */
package com.dorvonor.carrier.pilot

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.QrScannerActivity
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal val connectQrTerminalLabel: @Composable RowScope.() -> Unit = {
    Text("출발지 QR 단말기 연결")
}

internal val confirmDispatchLabel: @Composable RowScope.() -> Unit = {
    Text("30개 출고 확정")
}

internal val cancelDispatchLabel: @Composable RowScope.() -> Unit = {
    Text("취소")
}

internal val dispatchConfirmTitle: @Composable () -> Unit = {
    Text("30개를 출고할까요?")
}

@Composable
fun PilotDispatchPanel(
    store: PilotStore,
    plan: JSONObject,
    enabled: Boolean,
    prepare: () -> JSONObject,
    onStarted: () -> Unit
) {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    var reply by remember { mutableStateOf<JSONObject?>(null) }
    var qrToken by remember { mutableStateOf<String?>(null) }
    // The scanner result is used only when it returns RESULT_OK; a cancelled scan leaves the
    // message and dialog state unchanged.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        val value = result.data?.getStringExtra("qr_value")
        runTask(scope, busy, { busy = it }, { message = it }, {
            PilotApi(store).call("qr-check", JSONObject().put("qr_token", value))
        }) { checkReply ->
            if (checkReply.optString("purpose") == "DISPATCH") {
                reply = checkReply
                qrToken = value
            } else {
                message = "출발지 단말기의 출고 QR을 찍어 주세요. 인식 시험·도착 QR은 출고용이 아닙니다."
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Text("출발지 QR로 출고", style = MaterialTheme.typography.titleMedium)
        OutlinedButton(
            onClick = {
                runTask(scope, busy, { busy = it }, { message = it }, { PilotApi(store).call("dispatch-link", plan) }) { link ->
                    val text = "https://dispatch.example/qr#terminal=${link.getString("terminal_token")}"
                    // The terminal link goes out through the system share chooser, so the user
                    // picks the app or device that opens it on the origin terminal.
                    context.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), "출발지 PC·다른 휴대폰에 QR 링크 보내기"))
                    message = "출발지 단말기에서 링크를 열어 주세요. 선택한 경로에 연결된 QR이 갱신됩니다."
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy && store.get("pending_start") == null
        ) { connectQrTerminalLabel() }
        // When a pending start exists, this button skips scanning and resends the stored request
        // with a null token. dispatch reads the stored request first and never touches the token
        // in that case. This is also why the button stays enabled while `enabled` is false.
        Button(
            onClick = {
                if (store.get("pending_start") != null) {
                    dispatch(store, prepare, onStarted, scope, busy, { busy = it }, { message = it }, null)
                } else {
                    launcher.launch(Intent(context, QrScannerActivity::class.java).putExtra("scan_purpose", "PILOT_DISPATCH"))
                }
            },
            enabled = !busy && (enabled || store.get("pending_start") != null),
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp)
        ) {
            Text(if (store.get("pending_start") != null) "원래 출고 요청 결과 다시 확인" else "출고 QR 스캔 · 30개 확인")
        }
        Text(
            "QR 확인 → 수량 확인 → 출고 확정 → GPS 자동 공유. QR을 읽기만 해서는 재고가 바뀌지 않습니다.",
            style = MaterialTheme.typography.bodySmall
        )
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        if (message.isNotBlank()) Text(message)
    }
    // Copying the delegated state into a local val gives a stable non-null value for the dialog
    // text.
    val confirmation = reply
    if (confirmation != null) {
        // Confirm captures the token before clearing reply and qrToken, so the dialog closes at
        // once while dispatch still gets the token.
        AlertDialog(
            onDismissRequest = { reply = null; qrToken = null },
            confirmButton = {
                Button(
                    enabled = enabled && !busy,
                    onClick = {
                        val token = qrToken
                        reply = null
                        qrToken = null
                        dispatch(store, prepare, onStarted, scope, busy, { busy = it }, { message = it }, token)
                    }
                ) { confirmDispatchLabel() }
            },
            dismissButton = { TextButton(onClick = { reply = null; qrToken = null }) { cancelDispatchLabel() } },
            title = dispatchConfirmTitle,
            text = { Text("${confirmation.getString("label")}\n출고 확정 시 시험 재고 A 70개 · 운반 중 30개로 반영하고 GPS를 자동 공유합니다.") }
        )
    }
}

/**
 * busy is passed by value, so the guard only sees the state from the last composition, not later
 * changes. On success the callback runs back in the caller's scope after the IO work. A
 * CancellationException is rethrown so that coroutine cancellation propagates. Any other exception
 * shows its message, or an empty message when it has none.
 */
private fun runTask(
    scope: CoroutineScope, busy: Boolean, setBusy: (Boolean) -> Unit, setMessage: (String) -> Unit,
    task: () -> JSONObject, success: (JSONObject) -> Unit
) {
    // Only one task runs at a time
    if (busy) return
    setBusy(true)
    scope.launch {
        try {
            // This mutex is shared with the history panel's fetch, so dispatch and history calls
            // never run at the same time.
            val value = withContext(Dispatchers.IO) { PilotSync.mutex.withLock { task() } }
            success(value)
        } catch (error: Exception) {
            if (error is CancellationException) throw error
            setMessage(error.message.orEmpty())
        } finally {
            setBusy(false)
        }
    }
}

/**
 * After a successful start, the pending request becomes the active run through store.begin. The QR
 * success notice is saved, and the pending route plan is promoted to active, or the active plan is
 * cleared when none is pending. Then the pending and draft plans are removed.
 */
private fun dispatch(
    store: PilotStore, prepare: () -> JSONObject, onStarted: () -> Unit,
    scope: CoroutineScope, busy: Boolean, setBusy: (Boolean) -> Unit, setMessage: (String) -> Unit, qrToken: String?
) {
    runTask(scope, busy, setBusy, setMessage, {
        // Reuse a pending request, otherwise build and save a new one
        val request = store.get("pending_start")?.let { JSONObject(it) } ?: prepare().put("qr_token", requireNotNull(qrToken))
            .put("dispatch_version", 1)
            .put("confirm_quantity", 30)
            .also { store.put("pending_start", it.toString()) }
        val value = try {
            PilotApi(store).call("start", request)
        } catch (error: PilotApiException) {
            // These four codes drop the pending request so the next attempt scans a new QR. Any
            // other failure keeps the request for an identical retry.
            if (error.code in setOf("QR_EXPIRED", "QR_SCOPE", "QR_SIGNATURE", "START_LOCATION")) {
                store.remove("pending_start")
            }
            throw error
        }
        store.begin(value, request)
        store.put("qr_success_notice", PilotQrSuccess.dispatch(value, request.getString("run_id")).toString())
        val routePlan = store.get("pending_route_plan")
        if (routePlan != null) store.put("active_route_plan", routePlan) else store.remove("active_route_plan")
        store.remove("pending_route_plan")
        store.remove("draft_route_plan")
        value
    }) { onStarted() }
}
