/*
 * Renders two Compose pieces for ammunition case notes. The composer admits work through
 * CustodyUpdateAdmission, marks itself pending and passes its own state holders to
 * runMobileAmmunitionNoteSave in a coroutine, holding the admission lease until that job ends. The
 * recovery panel lists notes kept on the device with their receipt status. It only renders and
 * forwards lookup, resend and close to its callbacks, and it offers those buttons only for notes
 * without a receipt.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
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

import com.dorvonor.carrier.data.AmmunitionCaseRow
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionNote
import com.dorvonor.carrier.update.CustodyUpdateAdmission

import kotlinx.coroutines.launch

import org.json.JSONObject

@Composable
fun MobileAmmunitionNoteComposer(
    snapshot: AmmunitionFieldSnapshot,
    row: AmmunitionCaseRow,
    account: MobileAccount,
    api: MobileCustodyApi,
    journal: MobileAmmunitionJournal,
    blocked: Boolean,
    onNotesChanged: suspend () -> Unit,
    onSaved: () -> Unit,
    onUnavailable: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Keyed by row.id, so switching to another case row starts with an empty draft; the pending,
    // submitted and error holders are not keyed and carry over.
    val noteState = remember(row.id) { mutableStateOf("") }
    var note by noteState
    val pendingState = remember { mutableStateOf(false) }
    var pending by pendingState
    val submittedState = remember { mutableStateOf<String?>(null) }
    var submitted by submittedState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("조사 노트 작성", style = MaterialTheme.typography.titleSmall)
        // Input is cut to its first 200 characters on every edit, and editing is locked while a
        // save runs or the caller blocks work.
        OutlinedTextField(value = note, onValueChange = { note = it.take(200) }, modifier = Modifier.fillMaxWidth(), enabled = !pending && !blocked, label = { Text("조사 노트") }, minLines = 2)
        Button(onClick = {
            val lease = CustodyUpdateAdmission.tryEnterWork() ?: run {
                error = "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
                return@Button
            }
            pending = true; error = null; submitted = null
            scope.launch {
                // The holders are passed rather than their current values, giving the save routine
                // access to this composer's draft, result, error and pending state; the lease is
                // closed when the job finishes, whether it completes, fails or is cancelled.
                runMobileAmmunitionNoteSave(snapshot, row, noteState, submittedState, errorState, pendingState, journal, api, account, onNotesChanged, onSaved, onUnavailable)
            }.invokeOnCompletion { lease.close() }
        }, modifier = Modifier.fillMaxWidth(), enabled = !pending && !blocked && note.isNotBlank()) {
            Text(if (pending) "원문 보관·서버 확인 중…" else "원문 보관 후 노트 저장")
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        submitted?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
fun MobileAmmunitionNoteRecoveryPanel(
    records: List<StoredAmmunitionNote>,
    busy: Boolean,
    onLookup: (StoredAmmunitionNote) -> Unit,
    onResend: (StoredAmmunitionNote) -> Unit,
    onClose: (StoredAmmunitionNote) -> Unit
) {
    // Nothing, not even the divider or heading, is drawn when the device holds no notes.
    if (records.isEmpty()) return
    var showAll by remember { mutableStateOf(false) }
    val pending = records.filter { it.receipt == null }
    // Notes without a receipt are always listed first and never cut; receipted notes are capped at
    // MaxVisibleAmmunitionNotes unless showAll. With 2 pending and 4 receipted notes, 5 show; with
    // showAll, all 6 show in their stored order.
    val visibleRecords = if (showAll) records else pending + records.filter { it.receipt != null }.take(MaxVisibleAmmunitionNotes)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        HorizontalDivider()
        Text("이 기기에 보관한 조사 노트", style = MaterialTheme.typography.titleMedium)
        visibleRecords.forEach { stored ->
            val command = JSONObject(stored.original.requestBody)
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Any receipt status other than the two named ones, or no receipt at all, is
                    // shown as an unsettled response.
                    Text(when (stored.receipt?.status) {
                        "ACCEPTED_NOTE" -> "조사 노트 접수·영수증 보관"
                        "NOT_ACCEPTED_NOTE" -> "조사 노트 미접수 확인·닫힘"
                        else -> "조사 노트 응답 미확정 · 원문 보관됨"
                    }, style = MaterialTheme.typography.titleSmall)
                    // Note text and caseId are read from the stored request body JSON, so the card
                    // shows what was sent rather than the current draft.
                    Text(command.getString("note"))
                    Text("원래 조사 · ${command.getString("caseId")}\n노트 번호 · ${stored.original.commandId}", style = MaterialTheme.typography.bodySmall)
                    // Recovery actions are offered only while no receipt exists, and all three are
                    // disabled while busy.
                    if (stored.receipt == null) {
                        OutlinedButton({ onLookup(stored) }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("상태 다시 확인") }
                        OutlinedButton({ onResend(stored) }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("이 원문을 같은 번호로 다시 전송") }
                        TextButton({ onClose(stored) }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("서버 기록이 있을 때만 확인 완료로 닫기") }
                    }
                }
            }
        }
        // The toggle appears when some notes are hidden or the full list is open, so it can also
        // collapse the list; in the 2+4 example it offers all 6 notes.
        if (records.size > visibleRecords.size || showAll) {
            TextButton(onClick = { showAll = !showAll }) {
                Text(if (showAll) "최근 노트만 보기" else "이 기기의 보관 노트 ${records.size}건 보기")
            }
        }
    }
}

/**
 * Cap on receipted notes shown in the collapsed panel.
 */
private const val MaxVisibleAmmunitionNotes = 3
