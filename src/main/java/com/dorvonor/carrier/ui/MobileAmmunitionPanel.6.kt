/*
 * Handlers for an ammunition custody screen, all writing into MutableState holders that the caller
 * owns and passes in. The refresh button hands its states to refreshAction, which runs the reload
 * inside work, and the button is enabled only while busy is false. sendCancellation runs a strict
 * sequence: server call, status check, receipt, reload, message. If any step throws, the later
 * ones are skipped. The remaining functions are small selection handlers; each writes one or more
 * states in a fixed order through setter helpers.
 */
package com.dorvonor.carrier.ui

import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun refreshIconButton(
    scope: CoroutineScope,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    config: ServerConfig,
    journal: MobileAmmunitionJournal,
    busy: MutableState<Boolean>,
    fieldsState: MutableState<AmmunitionFieldSnapshot?>,
    notesState: MutableState<List<StoredAmmunitionNote>>,
    censusState: MutableState<List<StoredAmmunitionCensus>>,
    requestsState: MutableState<List<StoredAmmunitionRequest>>,
    detailState: MutableState<AmmunitionIssueDetail?>,
    issueIdState: MutableState<String>,
    siteIdState: MutableState<String>,
    lotIdState: MutableState<String>,
    errorState: MutableState<String?>,
    noticeState: MutableState<String?>
) {
    // The click forwards every state to refreshAction unchanged. A tap while busy.value is true
    // does nothing because the button is disabled.
    IconButton(
        enabled = !busy.value,
        onClick = {
            refreshAction(
                api = api,
                authority = authority,
                account = account,
                config = config,
                fieldsState = fieldsState,
                journal = journal,
                notesState = notesState,
                censusState = censusState,
                requestsState = requestsState,
                detailState = detailState,
                issueIdState = issueIdState,
                siteIdState = siteIdState,
                lotIdState = lotIdState,
                errorState = errorState,
                scope = scope,
                busy = busy,
                noticeState = noticeState
            )
        },
        content = { Text("↻") }
    )
}


// Cancels a pending request on the server, stores the cancellation receipt and reloads the lists.
suspend fun sendCancellation(
    api: MobileCustodyApi,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    authority: MobileAuthority,
    config: ServerConfig,
    fieldsState: MutableState<AmmunitionFieldSnapshot?>,
    notesState: MutableState<List<StoredAmmunitionNote>>,
    censusState: MutableState<List<StoredAmmunitionCensus>>,
    requestsState: MutableState<List<StoredAmmunitionRequest>>,
    detailState: MutableState<AmmunitionIssueDetail?>,
    issueIdState: MutableState<String>,
    siteIdState: MutableState<String>,
    lotIdState: MutableState<String>,
    messageState: MutableState<String?>,
    selectedRequest: StoredAmmunitionRequest
) {
    // requireNotNull throws IllegalArgumentException before any network call when the selected
    // request carries no cancellation. Otherwise the body sent is the cancellation's original
    // draft, not the request itself.
    val draft = requireNotNull(selectedRequest.cancellation).original
    // The blocking API call runs on the IO dispatcher with the account's token, and its raw
    // response string is kept for the status check and the receipt.
    val response = withContext(Dispatchers.IO) { api.ammunitionCancel(account.token, draft.requestBody) }
    // Any status other than "CANCELLED" throws with the message text, and a missing status key
    // makes getString throw. In both cases no receipt is stored and nothing is reloaded.
    require(JSONObject(response).getString("status") == "CANCELLED") { "현재 승인 상태를 원래 요청 결과 확인에서 다시 확인해 주세요." }
    // The receipt is tied to the request's original together with the raw server response, and it
    // is written before refresh is called.
    withContext(Dispatchers.IO) { journal.cancellationReceipt(selectedRequest.original, response) }
    // The reload writes the fields, notes, census, requests, detail and id states, so the message
    // below is set only after it returns without throwing.
    refresh(api, authority, account, config, fieldsState, journal, notesState, censusState, requestsState, detailState, issueIdState, siteIdState, lotIdState)
    setMessage(messageState, "승인 대기 요청을 취소했습니다. 원문과 취소 영수증은 보관합니다.")
}


fun refreshAction(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    config: ServerConfig,
    fieldsState: MutableState<AmmunitionFieldSnapshot?>,
    journal: MobileAmmunitionJournal,
    notesState: MutableState<List<StoredAmmunitionNote>>,
    censusState: MutableState<List<StoredAmmunitionCensus>>,
    requestsState: MutableState<List<StoredAmmunitionRequest>>,
    detailState: MutableState<AmmunitionIssueDetail?>,
    issueIdState: MutableState<String>,
    siteIdState: MutableState<String>,
    lotIdState: MutableState<String>,
    errorState: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    noticeState: MutableState<String?>
) {
    // The reload goes through work together with the busy flag and the error and notice states;
    // noticeState is the notice line that reports the finished reload.
    work(scope, busy, errorState, noticeState, fieldsState, {
        // This lambda is the work to run; noticeState is passed to it as well as to work, so the
        // finished reload can report through the notice line.
        refreshAmmunitionAndNotify(
            api, authority, account, config, fieldsState, journal, notesState, censusState,
            requestsState, detailState, issueIdState, siteIdState, lotIdState, noticeState
        )
    })
}


/**
 * Stores the picked id, then opens the editor; clearSelection follows the same order with null.
 */
fun onIdSelected(
    selectedIdState: MutableState<String?>,
    keyboardState: MutableState<Boolean>,
    id: String
) {
    setEditingId(selectedIdState, id)
    setEditorOpen(keyboardState, true)
}


/**
 * Has the same body as storeSecondText; both only write the text through setPickedText.
 */
fun storeFirstText(
    text: String,
    state: MutableState<String>
) {
    setPickedText(state, text)
}


fun storeSecondText(
    text: String,
    state: MutableState<String>
) {
    setPickedText(state, text)
}


fun onNoteSelected(
    keyboardState: MutableState<Boolean>,
    selectedNoteState: MutableState<StoredAmmunitionNote?>,
    note: StoredAmmunitionNote
) {
    // Closes the picker before the chosen note is stored.
    setNotePickerOpen(keyboardState, false)
    setSelectedNote(selectedNoteState, note)
}


fun onRequestSelected(
    selectedRequestState: MutableState<String>,
    commentState: MutableState<String>,
    detailState: MutableState<AmmunitionIssueDetail?>,
    id: String
) {
    // When the request changes, the comment is cleared and the detail is set to null, so text and
    // detail from the previous request do not carry over.
    setRequestId(selectedRequestState, id)
    setLookupText(commentState, "")
    setIssueDetail(detailState, null)
}


fun onActionSelected(
    actionState: MutableState<String>,
    noteState: MutableState<String>,
    commentState: MutableState<String>,
    action: String
) {
    // Choosing an action empties both action inputs, so entries typed for the previous action are
    // dropped.
    setAction(actionState, action)
    setActionFirstInput(noteState, "")
    setActionSecondInput(commentState, "")
}


// Opens the editor without a selected id.
fun clearSelection(
    selectedIdState: MutableState<String?>,
    keyboardState: MutableState<Boolean>
) {
    setEditingId(selectedIdState, null)
    setEditorOpen(keyboardState, true)
}


/**
 * Only ever sets the sheet state to true; these functions never close it.
 */
fun markVisible(visibleState: MutableState<Boolean>) {
    setSheetOpen(visibleState, true)
}
