/*
 * Compose helpers for the mobile ammunition panel, all working on MutableState holders that the
 * caller creates and passes in. AmmunitionRequestDetails renders a stored request from its JSON
 * body and optional session object. The three *RequestWork functions each wrap one data-layer call
 * in work together with the shared scope, busy, error, notice and snapshot holders.
 * AmmunitionCensusContent builds remembered census actions and a picker lambda, then hands them to
 * MobileAmmunitionCensusRecovery. The private helpers only write selection, dialog, error and
 * issue-detail state through setter functions, in a fixed order.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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

/**
 * Reads body with getString and session with getString and getInt, so a missing "reason",
 * "sessionId" or "unitNumber" key throws JSONException during composition; session may be null,
 * and then only the reason, the original command id and any cancellation id are shown.
 */
@Composable
internal fun ColumnScope.AmmunitionRequestDetails(
    body: JSONObject,
    request: StoredAmmunitionRequest,
    session: JSONObject?
) {
    Text(body.getString("reason"), style = MaterialTheme.typography.bodySmall)
    AmmunitionIdentifier("원래 요청 번호", request.original.commandId)
    if (session != null) {
        AmmunitionIdentifier("원래 전체 실사", session.getString("sessionId"))
        Text("단위 ${session.getInt("unitNumber")}", style = MaterialTheme.typography.bodySmall)
    }
    if (session != null) {
        // The raw requestBody text is shown only when a session object is present; with a null
        // session this block is skipped, like the one above.
        Text(request.original.requestBody, style = MaterialTheme.typography.bodySmall)
    }
    // The cancellation command id row appears only when the stored request carries a cancellation;
    // a null cancellation adds nothing.
    request.cancellation?.let { cancellation ->
        AmmunitionIdentifier("취소 요청 번호", cancellation.original.commandId)
    }
}

// The three stored-request actions run through work with the panel's states: send the same
// original again, resend the stored cancellation, and look up the original command's result.
internal fun submitRequestWork(
    request: StoredAmmunitionRequest,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    notes: MutableState<List<StoredAmmunitionNote>>,
    censuses: MutableState<List<StoredAmmunitionCensus>>,
    requests: MutableState<List<StoredAmmunitionRequest>>,
    detail: MutableState<AmmunitionIssueDetail?>,
    rowId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>
) {
    // The success notice is written after receiptSaveAndRefresh returns inside the work block, so
    // if that call throws, this notice is never set.
    work(scope, busy, error, notice, snapshot) {
        receiptSaveAndRefresh(
            request, api, account, journal, config, requests, authority, snapshot, notes,
            censuses, detail, rowId, siteId, lotId
        )
        notice.value = "같은 원문으로 다시 전송하고 서버 결과를 보관했습니다."
    }
}

internal fun cancelRequestWork(
    request: StoredAmmunitionRequest,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    notes: MutableState<List<StoredAmmunitionNote>>,
    censuses: MutableState<List<StoredAmmunitionCensus>>,
    requests: MutableState<List<StoredAmmunitionRequest>>,
    detail: MutableState<AmmunitionIssueDetail?>,
    rowId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>
) {
    // Unlike submitRequestWork, this sets no notice of its own; notice is passed to
    // cancelAmmunitionRequest, so any message comes from that call.
    work(scope, busy, error, notice, snapshot) {
        cancelAmmunitionRequest(
            api, account, journal, authority, config, snapshot, notes, censuses, requests,
            detail, rowId, siteId, lotId, notice, request
        )
    }
}

internal fun reviseRequestWork(
    request: StoredAmmunitionRequest,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    notes: MutableState<List<StoredAmmunitionNote>>,
    censuses: MutableState<List<StoredAmmunitionCensus>>,
    requests: MutableState<List<StoredAmmunitionRequest>>,
    detail: MutableState<AmmunitionIssueDetail?>,
    rowId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>
) {
    // Like cancelRequestWork, the notice holder goes to the callee and nothing is written here
    // after recoverAmmunitionRequest returns.
    work(scope, busy, error, notice, snapshot) {
        recoverAmmunitionRequest(
            api, authority, account, journal, config, requests, snapshot, notes, censuses,
            detail, rowId, siteId, lotId, notice, request
        )
    }
}

private fun selectRequest(
    request: StoredAmmunitionRequest,
    selectedRequest: MutableState<StoredAmmunitionRequest?>
) {
    setRequest(selectedRequest, request)
}

private fun openRequestDetail(
    request: StoredAmmunitionRequest,
    requestDetailVisible: MutableState<Boolean>,
    selectedRequest: MutableState<StoredAmmunitionRequest?>
) {
    // The visibility flag is set before the selection is stored.
    setDetailVisible(requestDetailVisible, true)
    setSelectedRequest(selectedRequest, request)
}

@Composable
internal fun ColumnScope.AmmunitionCensusContent(
    scope: CoroutineScope,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    account: MobileAccount,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    censuses: MutableState<List<StoredAmmunitionCensus>>,
    busy: MutableState<Boolean>,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    notes: MutableState<List<StoredAmmunitionNote>>,
    requests: MutableState<List<StoredAmmunitionRequest>>,
    detail: MutableState<AmmunitionIssueDetail?>,
    rowId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    contextId: MutableState<String>,
    showContextDialog: MutableState<Boolean>
) {
    // Every stored census is listed: those without a receipt get the recovery actions, accepted
    // ones link to the census they opened.
    val storedUnits = censuses.value
    // This reads busy during composition, so the recovery list recomposes whenever that flag
    // changes.
    val isWorking = busy.value
    // Only the collaborator objects are keys, so the built action keeps the state holders from the
    // composition that created it. A caller must keep passing the same MutableState instances, or
    // the action will keep writing to the old ones.
    val lookupCensusAction = remember(scope, journal, config, account, api, authority) {
        CensusLookupAction(
            api, authority, account, journal, config, censuses, snapshot, notes, requests, detail,
            rowId, siteId, lotId, notice, scope, busy, error
        )
    }

    // Same keying rule as lookupCensusAction: the lambda is rebuilt only when a collaborator
    // changes.
    val resendCensusAction = remember(scope, api, account, journal, config, authority) {
        CensusResendAction(
            api, account, journal, config, censuses, authority, snapshot, notes, requests, detail,
            rowId, siteId, lotId, notice, scope, busy, error
        )
    }

    // Same keying rule as lookupCensusAction: the lambda is rebuilt only when a collaborator
    // changes.
    val closeCensusAction = remember(scope, journal, config, account, api, authority) {
        CensusCloseAction(
            journal, config, account, censuses, api, authority, snapshot, notes, requests, detail,
            rowId, siteId, lotId, notice, scope, busy, error
        )
    }

    // remember with no keys: the lambda keeps the contextId and showContextDialog holders from the
    // first composition for as long as this call site stays in the tree.
    val openCensusChoice = remember { { id: String ->
        ammunitionCensusPicked(contextId, showContextDialog, id)
    } }
    // storedUnits and isWorking are plain values read above, so this child is recomposed whenever
    // either the census list or busy changes.
    MobileAmmunitionCensusRecovery(
        storedUnits,
        isWorking,
        lookupCensusAction,
        resendCensusAction,
        closeCensusAction,
        openCensusChoice
    )
}

/**
 * The picked id is stored before the dialog flag is set to true, so the id is already in place
 * when visibility changes.
 */
private fun ammunitionCensusPicked(
    contextId: MutableState<String>,
    showContextDialog: MutableState<Boolean>,
    id: String
) {
    setCensusId(contextId, id)
    setCensusDialogVisible(showContextDialog, true)
}

private fun closeCensusDialog(showContextDialog: MutableState<Boolean>) {
    setCensusDialogVisible(showContextDialog, false)
}

/**
 * The snapshot is cleared first and the message is set second, so an error leaves no stale field
 * snapshot beside it.
 */
private fun showCensusError(
    detailSnapshot: MutableState<AmmunitionFieldSnapshot?>,
    errorMessage: MutableState<String?>,
    message: String
) {
    setSnapshot(detailSnapshot, null)
    setErrorMessage(errorMessage, message)
}

/**
 * Closes by writing false through setCensusDialogVisible into whichever holder is passed as
 * detailDialogVisible.
 */
private fun closeDetailDialog(detailDialogVisible: MutableState<Boolean>) {
    setCensusDialogVisible(detailDialogVisible, false)
}

private fun onIssueDetailLoaded(
    census: AmmunitionFieldSnapshot,
    detailSnapshot: MutableState<AmmunitionIssueDetail?>,
    rowId: MutableState<String>,
    positionId: MutableState<String>,
    lotId: MutableState<String>,
    quantityText: MutableState<String>,
    reasonText: MutableState<String>,
    detailBusy: MutableState<Boolean>,
    detail: AmmunitionIssueDetail
) {
    // check throws IllegalStateException when the detail's context differs from the census's
    // historyContext; it runs before any setter, so a mismatched detail leaves every holder
    // unchanged.
    check(detail.context == census.historyContext)
    setDetail(detailSnapshot, detail)
    // Row, position and lot ids are copied from detail.row, so the form always points at the row
    // the detail was loaded for.
    setRowId(rowId, detail.row.id)
    setPositionId(positionId, detail.row.positionId)
    setLotId(lotId, detail.row.lotId)
    // Quantity and reason are reset to empty so that input typed for a previous row does not carry
    // over to the new one.
    setQuantityText(quantityText, "")
    setReasonText(reasonText, "")
    // The busy flag is cleared last, after every field holds the new row's values.
    setDetailBusy(detailBusy, false)
}

private fun showIssueError(
    detailSnapshot: MutableState<AmmunitionFieldSnapshot?>,
    errorMessage: MutableState<String?>,
    message: String
) {
    // Same order as showCensusError: the snapshot is cleared to null, then the message is stored.
    setSnapshot(detailSnapshot, null)
    setErrorMessage(errorMessage, message)
}

private fun closeIssueDialog(detailBusy: MutableState<Boolean>) {
    setDetailBusy(detailBusy, false)
}

internal fun clearNoteIfIdle(
    refreshingNote: MutableState<Boolean>,
    selectedNote: MutableState<StoredAmmunitionNote?>
) {
    // The note selection is cleared only when isBusy reports refreshingNote as idle; during a
    // refresh the selected note is left as it is.
    if (!isBusy(refreshingNote)) {
        setNote(selectedNote, null)
    }
}
