/*
 * Shows a card telling whether location sharing is running and whether the server has recently
 * received a fix. Its buttons request location permission, start or stop the service, and resend
 * queued manual shares. The status is read from one of two sources depending on whether
 * PilotService runs in manual mode: the sharing_fix and sharing_receipt store entries, or the
 * stored snapshot. The caller supplies now and fine, and onChanged tells it to refresh after each
 * action.
 */
package com.dorvonor.carrier.pilot

import android.Manifest
import android.content.Intent
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

private val exactLocationPermissionLabel: @Composable RowScope.() -> Unit = { Text("정확한 위치 권한 허용") }

private val resendLabel: @Composable RowScope.() -> Unit = { Text("GPS를 켜지 않고 미전송 기록 재전송") }

// Card for switching GPS sharing on or off and checking that the server received the latest fix.
@Composable
fun PilotSharingPanel(store: PilotStore, now: Long, fine: Boolean, disabled: Boolean, onChanged: () -> Unit) {
    val context = LocalContext.current; val scope = rememberCoroutineScope(); val message = remember { mutableStateOf("") }
    // The permission callback ignores which permissions were granted and only asks the caller to
    // refresh. It is remembered per onChanged, so the launcher keeps a stable callback.
    val onResult = remember(onChanged) { { _: Map<String, Boolean> -> onChanged() } }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions(), onResult)
    // manualActive selects the store-entry values below. Otherwise the snapshot values are used,
    // and every missing value becomes 0.
    val running = PilotService.running; val manualActive = running && PilotService.manual
    val fixJson = store.get("sharing_fix")?.let(::JSONObject); val receiptJson = store.get("sharing_receipt")?.let(::JSONObject)
    val latestFixAt = if (manualActive) fixJson?.optLong("captured_at") ?: 0L
        else store.snapshot()?.optJSONObject("latest_fix")?.optLong("captured_at") ?: 0L
    val receivedAt = if (manualActive) receiptJson?.optLong("received_at") ?: 0L
        else store.snapshot()?.optLong("location_received_at") ?: 0L
    // In manual mode, freshness is judged by the fix echoed in the server receipt rather than the
    // locally captured fix.
    val activeFixAt = if (manualActive) receiptJson?.optJSONObject("fix")?.optLong("captured_at") ?: 0L else latestFixAt
    // Active needs a running service, a server receipt and a checked fix at most 60 seconds old.
    // For example, with now at 100000 a fix at 45000 is 55 s old and counts, one at 30000 does
    // not, and a fix time after now also fails the range check.
    val active = running && activeFixAt > 0L && (now - activeFixAt in 0..60_000L) && receivedAt > 0L
    Card(modifier = Modifier.fillMaxWidth()) { Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("GPS 공유 · 연결 확인", style = MaterialTheme.typography.titleMedium)
        // A running service without a fresh, received fix gets the middle wording rather than off.
        val title = when { active -> "서버에 최근 위치 도착 확인"; running -> "위치 공유 켜짐 · 최근 GPS 수신 확인 필요"; else -> "위치 공유 꺼짐" }
        Text(title, color = if (active) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface)
        Text("GPS 수신 ${latestFixAt.timeLabel()} · 서버 수신 ${receivedAt.timeLabel()}\n수동 공유 미전송 ${store.sharingPending()}건", style = MaterialTheme.typography.bodySmall)
        Text("출고 전에도 내 위치를 관제에 표시할 수 있습니다. 수동 공유는 출고·배송 완료·재고 수량을 바꾸지 않습니다. 출고 QR 확인 후에는 운행 GPS가 자동으로 켜집니다.", style = MaterialTheme.typography.bodySmall)
        // Shown only while fine location is missing. It requests both location permissions, plus
        // notifications on API 33 and up.
        if (!fine) OutlinedButton(onClick = { launcher.launch(buildList { add(Manifest.permission.ACCESS_FINE_LOCATION); add(Manifest.permission.ACCESS_COARSE_LOCATION); if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS) }.toTypedArray()) }) { Text("이 준비된 스마트폰으로 위치 공유 연결 시작") }
        // Controls need location permission and stay off while the run is finishing.
        val controlsEnabled = !disabled && fine && store.run()?.optString("status") != "FINISHING"
        // Reads the service state at click time. When running, it sends STOP; otherwise it starts
        // a foreground service with START for an ACTIVE run and SHARE in every other case, so
        // sharing works before a run. A start failure only sets a message.
        Button(onClick = {
            try { if (PilotService.running) context.startService(Intent(context, PilotService::class.java).setAction("STOP"))
            else ContextCompat.startForegroundService(context, Intent(context, PilotService::class.java).setAction(if (store.run()?.optString("status") == "ACTIVE") "START" else "SHARE")); onChanged() } catch (e: Exception) { message.value = "위치 권한과 휴대폰 GPS 설정을 확인해 주세요." }
        }, enabled = controlsEnabled, modifier = Modifier.fillMaxWidth()) { Text(if (running) "GPS 공유 중지" else "GPS 공유 켜기 · 관제 연결 확인") }
        // Flushes on the IO dispatcher and rethrows cancellation so a closed screen is not
        // reported as an error. A sent queue ends the service's notice of a failed send.
        if (store.sharingPending() > 0 && !running) OutlinedButton(enabled = !disabled, onClick = { scope.launch { try { withContext(Dispatchers.IO) { PilotSync.flush(context) }; store.remove(PilotService.NOTICE); onChanged() } catch (error: Exception) { if (error is CancellationException) throw error; message.value = error.message ?: "" } } }) { Text("이전 시도 위치 다시 전송") }
        // Only failures set this message, and nothing in this panel clears it.
        if (message.value.isNotBlank()) Text(message.value)
    } }
}

/**
 * Zero or negative times show a waiting label instead of a clock time.
 */
private fun Long.timeLabel() = if (this <= 0L) "대기 중" else pilotTime(this, false)
