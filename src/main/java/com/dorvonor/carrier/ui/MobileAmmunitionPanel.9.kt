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

@Composable
private fun ColumnScope.AmmunitionRequestDetails(
    body: JSONObject,
    request: StoredAmmunitionRequest,
    session: JSONObject?
) {
    // org.json getString throws JSONException if "reason" is absent, so the body must always carry
    // it.
    Text(body.getString("reason"), style = MaterialTheme.typography.bodySmall)
    AmmunitionIdentifier("원래 요청 번호", request.original.commandId)
    // Without a session, neither the session fields nor the raw request body are shown; a present
    // session must hold "sessionId" and "unitNumber", or getString/getInt throws.
    if (session != null) {
        AmmunitionIdentifier("원래 전체 실사", session.getString("sessionId"))
        Text("단위 ${session.getInt("unitNumber")}", style = MaterialTheme.typography.bodySmall)
    }
    if (session != null) {
        Text(request.original.requestBody, style = MaterialTheme.typography.bodySmall)
    }
    // The cancellation identifier is shown only when a cancellation has been recorded for this
    // request.
    request.cancellation?.let { cancellation ->
        AmmunitionIdentifier("취소 요청 번호", cancellation.original.commandId)
    }
}

private fun submitRequestWork(
    request: StoredAmmunitionRequest,
    api: MobileCustodyApi,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    authority: MobileAuthority,
    config: ServerConfig,
    busy: MutableState<Boolean>,
    refreshed: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    positionId: MutableState<String>,
    quantityText: MutableState<String>,
    reasonText: MutableState<String>,
    lotId: MutableState<String>,
    requestReason: MutableState<String>,
    selectedRequest: MutableState<StoredAmmunitionRequest?>,
    scope: CoroutineScope,
    requestDetailVisible: MutableState<Boolean>,
    detailBusy: MutableState<Boolean>
) {
    ammunitionWork(scope, requestDetailVisible, selectedRequest, detailBusy, busy) {
        submitIssueCommand(
            api, account, journal, request, authority, config, busy, refreshed,
            errorMessage, positionId, quantityText, reasonText, lotId, requestReason,
            selectedRequest
        )
    }
}

private fun cancelRequestWork(
    request: StoredAmmunitionRequest,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    busy: MutableState<Boolean>,
    refreshed: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    positionId: MutableState<String>,
    quantityText: MutableState<String>,
    reasonText: MutableState<String>,
    lotId: MutableState<String>,
    requestReason: MutableState<String>,
    selectedRequest: MutableState<StoredAmmunitionRequest?>,
    scope: CoroutineScope,
    requestDetailVisible: MutableState<Boolean>,
    detailBusy: MutableState<Boolean>
) {
    ammunitionWork(scope, requestDetailVisible, selectedRequest, detailBusy, refreshed) {
        cancelIssueRequest(
            request, api, authority, account, journal, config, busy, refreshed, errorMessage,
            positionId, quantityText, reasonText, lotId, requestReason,
            selectedRequest
        )
    }
}

private fun reviseRequestWork(
    request: StoredAmmunitionRequest,
    api: MobileCustodyApi,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    busy: MutableState<Boolean>,
    authority: MobileAuthority,
    refreshed: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    positionId: MutableState<String>,
    quantityText: MutableState<String>,
    reasonText: MutableState<String>,
    lotId: MutableState<String>,
    requestReason: MutableState<String>,
    scope: CoroutineScope,
    requestDetailVisible: MutableState<Boolean>,
    selectedRequest: MutableState<StoredAmmunitionRequest?>,
    detailBusy: MutableState<Boolean>
) {
    ammunitionWork(scope, requestDetailVisible, selectedRequest, detailBusy, refreshed) {
        reviseIssueRequest(
            api, account, journal, request, config, busy, authority, refreshed,
            errorMessage, positionId, quantityText, reasonText, lotId,
            requestReason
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
    // The visibility flag is cleared before the selection is stored.
    setDetailVisible(requestDetailVisible, false)
    setSelectedRequest(selectedRequest, request)
}

private fun onNoteSelected(
    selectNote: MutableState<Boolean>,
    selectedNote: MutableState<StoredAmmunitionNote?>,
    note: StoredAmmunitionNote
) {
    // The picker is hidden before the chosen note is stored.
    setNoteVisible(selectNote, false)
    setNote(selectedNote, note)
}

@Composable
private fun ColumnScope.AmmunitionCensusContent(
    scope: CoroutineScope,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    account: MobileAccount,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    censuses: MutableState<List<StoredAmmunitionCensus>>,
    refreshed: MutableState<Boolean>,
    positionId: MutableState<String>,
    lotId: MutableState<String>,
    rowId: MutableState<String>,
    quantityText: MutableState<String>,
    reasonText: MutableState<String>,
    requestReason: MutableState<String>,
    errorMessage: MutableState<String?>,
    detailDialogVisible: MutableState<Boolean>,
    detailBusy: MutableState<Boolean>,
    contextId: MutableState<String>,
    showContextDialog: MutableState<Boolean>
) {
    // Only censuses that already hold a receipt can be recovered.
    val refreshedUnits = censuses.value.filter { it.receipt != null }
    // This reads refreshed during composition, so the recovery list recomposes whenever that flag
    // changes.
    val busy = refreshed.value
    // The remember keys cover only the collaborators. The MutableState arguments are captured when
    // the lambda is first built, so if the caller passes different state objects without changing
    // a key, the lambda keeps writing to the old ones.
    val useCensus = remember(scope, journal, config, account, api, authority) {
        { census: StoredAmmunitionCensus ->
            refreshCensusCommand(
                api, authority, account, journal, config, censuses, positionId, lotId, rowId,
                quantityText, reasonText, requestReason, errorMessage, detailDialogVisible,
                scope, refreshed, detailBusy, census
            )
        }
    }

    // Same keying rule as useCensus: the lambda is rebuilt only when a collaborator changes.
    val cancelCensus = remember(scope, api, account, journal, config, authority) {
        { census: StoredAmmunitionCensus ->
            cancelCensusCommand(
                api, account, journal, config, censuses, authority, positionId, lotId, rowId,
                quantityText, reasonText, requestReason, errorMessage, detailDialogVisible,
                scope, refreshed, detailBusy, census
            )
        }
    }

    // Same keying rule as useCensus: the lambda is rebuilt only when a collaborator changes.
    val reviseTransfer = remember(scope, journal, config, account, api, authority) {
        { census: StoredAmmunitionCensus ->
            reviseCensusCommand(
                journal, config, account, censuses, api, authority, positionId, lotId, rowId,
                quantityText, reasonText, requestReason, errorMessage, detailDialogVisible,
                scope, refreshed, detailBusy, census
            )
        }
    }

    // With no keys, this lambda is built once for this call site and keeps the first contextId and
    // showContextDialog it saw.
    val openCensusChoice = remember { { id: String ->
        ammunitionCensusPicked(contextId, showContextDialog, id)
    } }
    MobileAmmunitionCensusRecovery(
        refreshedUnits,
        busy,
        useCensus,
        cancelCensus,
        reviseTransfer,
        openCensusChoice
    )
}

private fun ammunitionCensusPicked(
    contextId: MutableState<String>,
    showContextDialog: MutableState<Boolean>,
    id: String
) {
    // The id is stored before the dialog is shown, so the dialog never opens with the previous id.
    setCensusId(contextId, id)
    setCensusDialogVisible(showContextDialog, true)
}

private fun closeCensusDialog(showContextDialog: MutableState<Boolean>) {
    setCensusDialogVisible(showContextDialog, false)
}

private fun showCensusError(
    detailSnapshot: MutableState<AmmunitionFieldSnapshot?>,
    errorMessage: MutableState<String?>,
    message: String
) {
    // The snapshot is cleared before the message is set, so the error is never shown next to stale
    // data.
    setSnapshot(detailSnapshot, null)
    setErrorMessage(errorMessage, message)
}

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
    // Throws IllegalStateException when the loaded detail belongs to a different history context
    // than the census, so a late or mismatched response never overwrites the form fields.
    check(detail.context == census.historyContext)
    setDetail(detailSnapshot, detail)
    setRowId(rowId, detail.row.id)
    setPositionId(positionId, detail.row.positionId)
    setLotId(lotId, detail.row.lotId)
    // Quantity and reason start empty for each loaded row, so no values typed for a previous row
    // carry over.
    setQuantityText(quantityText, "")
    setReasonText(reasonText, "")
    // Busy is cleared only after every field has been filled from the detail.
    setDetailBusy(detailBusy, false)
}

private fun showIssueError(
    detailSnapshot: MutableState<AmmunitionFieldSnapshot?>,
    errorMessage: MutableState<String?>,
    message: String
) {
    // The snapshot is cleared before the message is set, so the error is never shown next to stale
    // data.
    setSnapshot(detailSnapshot, null)
    setErrorMessage(errorMessage, message)
}

private fun closeIssueDialog(detailBusy: MutableState<Boolean>) {
    setDetailBusy(detailBusy, false)
}

private fun clearNoteIfIdle(
    refreshingNote: MutableState<Boolean>,
    selectedNote: MutableState<StoredAmmunitionNote?>
) {
    // The selected note is kept while a refresh is running and cleared only once it is idle.
    if (!isBusy(refreshingNote)) {
        setNote(selectedNote, null)
    }
}
