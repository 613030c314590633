/*
 * Fetches the server's list of runs on demand and shows it in a scrolling dialog; tapping a run
 * opens a detail dialog. The fetch runs on the IO dispatcher under PilotSync.mutex, the same lock
 * the dispatch panel uses, so it never overlaps a dispatch call. list and detail are separate
 * state values. Choosing a run sets detail while list stays set, so closing the detail dialog
 * returns to the list. Nothing here writes to store; it only reads the server response.
 */
package com.dorvonor.carrier.pilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal val showHistoryLabel: @Composable RowScope.() -> Unit = {
    Text("이전 운행 기록 · 시간·인계 내역 보기")
}

internal val closeHistoryLabel: @Composable RowScope.() -> Unit = {
    Text("닫기")
}

internal val historyListTitle: @Composable () -> Unit = {
    Text("실제 운행 히스토리")
}

internal val backToListLabel: @Composable RowScope.() -> Unit = {
    Text("목록으로")
}

internal val historyDetailTitle: @Composable () -> Unit = {
    Text("운행 기록 상세")
}

@Composable
fun PilotHistoryPanel(store: PilotStore) {
    val scope = rememberCoroutineScope()
    var list by remember { mutableStateOf<JSONArray?>(null) }
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // busy disables the button during the fetch. A failed fetch shows an error message and leaves
    // list as it was.
    OutlinedButton(
        onClick = {
            busy = true
            scope.launch {
                try {
                    // If the response has no "runs" array, getJSONArray throws, and the error
                    // message is shown instead of a list.
                    list = withContext(Dispatchers.IO) {
                        PilotSync.mutex.withLock { PilotApi(store).call("runs").getJSONArray("runs") }
                    }
                    message = ""
                } catch (exception: Exception) {
                    // Coroutine cancellation is rethrown instead of being shown as an error
                    // message.
                    if (exception is CancellationException) throw exception
                    message = exception.message ?: ""
                } finally {
                    busy = false
                }
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy
    ) { showHistoryLabel() }
    if (message.isNotBlank()) Text(message)

    // The dialog shows whenever list is non-null, including an empty array, which shows a notice
    // text instead of buttons.
    list?.let { runs ->
        AlertDialog(
            onDismissRequest = { list = null },
            confirmButton = {
                TextButton(onClick = { list = null }) { closeHistoryLabel() }
            },
            title = historyListTitle,
            text = {
                Column(
                    Modifier
                        .heightIn(max = 430.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (runs.length() == 0) Text("기록된 운행이 없습니다. 최근 선택한 경로는 경로 계획 화면에서 확인할 수 있습니다.")
                    for (index in 0 until runs.length()) {
                        val run = runs.getJSONObject(index)
                        OutlinedButton(
                            onClick = { detail = run },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            // Any status other than COMPLETE, including a missing status, is shown
                            // as in progress.
                            val status = if (run.optString("status") == "COMPLETE") "완료" else "진행 중"
                            Text("${formatTime(run.getLong("started_at"))}\n${run.getJSONObject("origin").getString("label")} · $status")
                        }
                    }
                }
            }
        )
    }

    // This dialog is composed after the list dialog, and dismissing it only clears detail, so the
    // list reappears.
    detail?.let { run ->
        AlertDialog(
            onDismissRequest = { detail = null },
            confirmButton = {
                TextButton(onClick = { detail = null }) { backToListLabel() }
            },
            title = historyDetailTitle,
            text = {
                Column(
                    Modifier
                        .heightIn(max = 420.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("출발 · ${run.getJSONObject("origin").getString("label")}")
                    Text("출고 시각 · ${formatTime(run.getLong("started_at"))}")
                    val visits = run.getJSONArray("visits")
                    for (index in 0 until visits.length()) {
                        val visit = visits.getJSONObject(index)
                        // Visits are numbered from 1 in array order.
                        Text("방문 ${index + 1} · ${visit.getJSONObject("point").getString("label")}")
                    }
                    val receipts = run.getJSONArray("receipts")
                    for (index in 0 until receipts.length()) {
                        val receipt = receipts.getJSONObject(index)
                        // Any receipt kind other than HANDOFF or RETURN falls through to the third
                        // label.
                        val label = when (receipt.getString("kind")) {
                            "HANDOFF" -> "30개 인계"
                            "RETURN" -> "빈손 복귀"
                            else -> "경유 인증"
                        }
                        Text("${formatTime(receipt.getLong("at"))} · $label")
                    }
                    // isNull is true for both a missing and a JSON-null completed_at, so the end
                    // line shows only for runs with a completion time.
                    if (!run.isNull("completed_at")) {
                        Text("종료 · ${formatTime(run.getLong("completed_at"))}")
                    }
                    // optInt yields 0 for a missing count, so absent stock figures show as 0
                    // rather than failing.
                    Text(
                        "A ${run.optInt("source_stock")} · B ${run.optInt("destination_stock")} · 운반 중 ${run.optInt("in_custody")}"
                    )
                    Text(
                        "과거 기록 조회는 현재 위치 공유·운행·재고를 변경하지 않습니다. " +
                            "전체 동선 지도와 GPX는 관제의 운행 히스토리에서 확인할 수 있습니다.",
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        )
    }
}

/**
 * Every timestamp in both dialogs is formatted through pilotTime as milliseconds.
 */
private fun formatTime(milliseconds: Long): String = pilotTime(milliseconds)
