/*
 * Compose pieces for the ammunition screen's note and request dialogs: a note detail view with a
 * confirmation checkbox, plus cancel and submit buttons for notes and requests. All of them read
 * and write caller-owned MutableState holders instead of keeping their own state, so one set of
 * busy, error, notice and snapshot holders is shared across every control. Each submit button
 * clears its selection and then hands a reconciliation or receive step to work together with those
 * shared holders. Cancel buttons and submit buttons are disabled while busy is true.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionCensus
import com.dorvonor.carrier.data.StoredAmmunitionNote
import com.dorvonor.carrier.data.StoredAmmunitionRequest
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable internal fun NoteDetailContent(note: StoredAmmunitionNote, confirmed: MutableState<Boolean>) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The note text is read from the stored request body, so the body must be a JSON object
        // with a string "note" key; otherwise org.json's getString throws JSONException during
        // composition.
        Text(JSONObject(note.original.requestBody).getString("note"))
        // Tells the user that an already-accepted note brings back its original receipt, while a
        // note the server lacks is closed as not accepted, blocking later acceptance of the same
        // note; the original text is kept.
        Text("노트 번호 · ${note.original.commandId}\n이미 접수됐다면 원래 영수증을 가져옵니다. 서버에 없다면 미접수로 닫아 이후 같은 노트의 접수를 막습니다. 원문은 삭제하지 않습니다.")
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox writes the caller's confirmed holder, which is the state
            // SubmitNoteButton checks before it enables itself.
            Checkbox(checked = isConfirmed(confirmed), onCheckedChange = { setConfirmed(confirmed, it) })
            Text("미접수라면 원래 노트를 닫는 것을 확인했습니다.", modifier = Modifier.weight(1f))
        }
    }
}

@Composable internal fun ClearNoteButton(busy: MutableState<Boolean>, selectedNote: MutableState<StoredAmmunitionNote?>) {
    TextButton(onClick = { setSelectedNote(selectedNote, null) }, enabled = !isBusy(busy)) { Text("취소") }
}

@Composable internal fun SubmitNoteButton(scope: CoroutineScope, journal: MobileAmmunitionJournal, config: ServerConfig, account: MobileAccount, note: StoredAmmunitionNote, api: MobileCustodyApi, busy: MutableState<Boolean>, confirmed: MutableState<Boolean>, selectedNote: MutableState<StoredAmmunitionNote?>, noteRecords: MutableState<List<StoredAmmunitionNote>>, snapshot: MutableState<AmmunitionFieldSnapshot?>, error: MutableState<String?>, notice: MutableState<String?>) {
    // The callback is rebuilt only when one of these keys changes, so a different note yields a
    // new lambda that captures that note.
    val onClick = remember(scope, journal, config, account, note, api) {{
        // The selection is cleared first, but the note captured in the closure is still the one
        // passed to reconcileAndSaveNote.
        setSelectedNote(selectedNote, null)
        work(scope, busy, error, notice, snapshot) { reconcileAndSaveNote(note, api, account, journal, config, noteRecords, snapshot, notice) }
    }}
    // Closing a note is only possible once the user has confirmed it.
    TextButton(onClick = onClick, enabled = !isBusy(busy) && isConfirmed(confirmed)) { Text("미접수 처리") }
}

@Composable internal fun ClearRequestButton(busy: MutableState<Boolean>, selectedRequest: MutableState<StoredAmmunitionRequest?>) {
    TextButton(onClick = { setSelectedRequest(selectedRequest, null) }, enabled = !isBusy(busy)) { Text("취소") }
}

@Composable internal fun SubmitRequestButton(scope: CoroutineScope, api: MobileCustodyApi, account: MobileAccount, request: StoredAmmunitionRequest, journal: MobileAmmunitionJournal, config: ServerConfig, authority: MobileAuthority, busy: MutableState<Boolean>, selectedRequest: MutableState<StoredAmmunitionRequest?>, requests: MutableState<List<StoredAmmunitionRequest>>, error: MutableState<String?>, snapshot: MutableState<AmmunitionFieldSnapshot?>, notes: MutableState<List<StoredAmmunitionNote>>, censuses: MutableState<List<StoredAmmunitionCensus>>, detail: MutableState<AmmunitionIssueDetail?>, rowId: MutableState<String>, siteId: MutableState<String>, lotId: MutableState<String>, notice: MutableState<String?>) {
    // Keyed on the request and its services, so selecting a different request rebuilds the
    // callback with that request captured.
    val onClick = remember(scope, api, account, request, journal, config, authority) {{
        setSelectedRequest(selectedRequest, null)
        // The form holders rowId, siteId and lotId go to receiveAndRefresh together with the
        // request, notes, censuses and detail lists.
        work(scope, busy, error, notice, snapshot) { receiveAndRefresh(request, api, account, journal, config, requests, notice, authority, snapshot, notes, censuses, detail, rowId, siteId, lotId) }
    }}
    TextButton(onClick = onClick, enabled = !isBusy(busy)) { Text("회수 처리") }
}

/**
 * Clears the selected request only when no operation is running, so a selection is never dropped
 * mid-operation.
 */
private fun clearSelectedRequestIfIdle(busy: MutableState<Boolean>, request: MutableState<StoredAmmunitionRequest?>) {
    if (!isBusy(busy)) setSelectedRequest(request, null)
}

/**
 * Same busy guard as above, but it resets the pending request instead of the selected one.
 */
private fun clearPendingRequestIfIdle(busy: MutableState<Boolean>, request: MutableState<StoredAmmunitionRequest?>) {
    if (!isBusy(busy)) setPendingRequest(request, null)
}
