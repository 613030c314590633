/*
 * Loops forever. Each 2 s tick copies stored state into the Compose state holders, and at most
 * every 15 s it fetches a server snapshot under the sync mutex. Fetch failures become a notice and
 * do not end the loop.
 */
package com.dorvonor.carrier.pilot

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Refreshes local state every 2 s and pulls a server snapshot at most every 15 s while connected and idle.
suspend fun pollServerStatus(
  store: PilotStore,
  now: MutableLongState,
  snapshot: MutableState<JSONObject?>,
  qrSuccess: MutableState<String?>,
  pendingCount: MutableIntState,
  verificationPending: MutableState<Boolean>,
  history: MutableState<List<JSONObject>>,
  serviceNotice: MutableState<String>,
  challenge: MutableState<JSONObject?>,
  busy: MutableState<Boolean>,
  notice: MutableState<String?>
) {
  // Starting at zero lets the first eligible pass fetch at once.
  var refreshAt = 0L
  while (true) {
    now.longValue = System.currentTimeMillis()
    reload(store, snapshot, qrSuccess, pendingCount, verificationPending, history, serviceNotice, challenge)
    // No fetch runs while a start is pending or another action is busy.
    if (
      store.get("connected") == "true" &&
      store.get("pending_start") == null &&
      !busy.value &&
      now.longValue >= refreshAt
    ) {
      // The next time is set before the call, so a failed fetch also waits: failing at 40000 ms
      // means retrying at 55000 ms.
      refreshAt = now.longValue + 15_000
      runCatching { withContext(Dispatchers.IO) { saveSnapshotLocked(store) } }
        .onSuccess {
          if (notice.value.orEmpty().let { it.startsWith("Failed to connect") || it.startsWith("서버 연결을 기다리고") }) notice.value = ""
        }
        .onFailure { error ->
          if (error is CancellationException) throw error
          // Cancellation is rethrown above so the loop stops; any other error's message becomes
          // the notice.
          notice.value = error.message ?: "서버 확인 대기 · 휴대폰 기록은 보관됩니다."
        }
      // Reloading again shows the saved snapshot without waiting for the next tick.
      reload(store, snapshot, qrSuccess, pendingCount, verificationPending, history, serviceNotice, challenge)
    }
    delay(2_000)
  }
}
