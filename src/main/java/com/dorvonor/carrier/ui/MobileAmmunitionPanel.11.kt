/*
 * Builds the confirmation controls for cancelling a stored ammunition request: a notice with an
 * acknowledgement checkbox, a dismiss button and a submit button. All three share MutableState
 * holders owned by the caller, so the checkbox writes the approval flag that the submit button
 * reads to decide whether it is enabled. Submitting first clears the selected request, then hands
 * a SubmitRequestAction to work together with the progress, error, message and snapshot states.
 * When that action runs, it builds a CancelRequestAction for the original request and invokes it
 * at once.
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

/**
 * Shows the original request's commandId above a notice that the cancel command is kept on the
 * device first and that an already approved request cannot be cancelled. The checkbox below is the
 * only control here that changes approved.
 */
@Composable
internal fun RequestNoticeRow(
    request: StoredAmmunitionRequest,
    approved: MutableState<Boolean>
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "원래 요청 ${request.original.commandId}\n" +
                    "취소 명령을 먼저 기기에 보관합니다. 이미 승인된 요청은 취소할 수 없으며 " +
                    "승인 결과를 다시 확인합니다."
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox is controlled: it displays approved and writes each toggle straight
            // back into that holder, so the tick lasts only as long as the caller keeps the
            // holder.
            Checkbox(
                checked = isApprovalChecked(approved),
                onCheckedChange = { setApprovalChecked(approved, it) }
            )
            // weight(1f) gives the acknowledgement text the width left over after the checkbox, so
            // long text wraps instead of widening the row.
            Text(
                "원래 요청의 현재 승인 상태와 실물을 확인했습니다.",
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Dismisses without sending anything. Clearing the selection is its only effect, and the approval
 * flag keeps whatever value it had.
 */
@Composable
internal fun CancelRequestButton(selectedRequest: MutableState<StoredAmmunitionRequest?>) {
    TextButton(
        onClick = { setSelectedRequest(selectedRequest, null) }
    ) {
        Text("취소")
    }
}

/**
 * Takes every holder the cancellation may update and passes them on unchanged. It reads only
 * approved and inProgress itself.
 */
@Composable
internal fun SubmitButton(
    scope: CoroutineScope,
    request: StoredAmmunitionRequest,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    account: MobileAccount,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    approved: MutableState<Boolean>,
    inProgress: MutableState<Boolean>,
    selectedRequest: MutableState<StoredAmmunitionRequest?>,
    messageState: MutableState<String?>,
    errorState: MutableState<String?>,
    snapshotState: MutableState<AmmunitionFieldSnapshot?>,
    recordsState: MutableState<List<StoredAmmunitionRequest>>,
    noteRecordsState: MutableState<List<StoredAmmunitionNote>>,
    censusRecordsState: MutableState<List<StoredAmmunitionCensus>>,
    detailState: MutableState<AmmunitionIssueDetail?>,
    issueIdState: MutableState<String>,
    siteIdState: MutableState<String>,
    lotIdState: MutableState<String>
) {
    // Enabled only when the acknowledgement is ticked and inProgress is false. For example,
    // approved true with inProgress true leaves the button disabled, so a tap cannot start another
    // submission while that flag is set.
    TextButton(
        enabled = isApprovalChecked(approved) && !isFlagSet(inProgress),
        onClick = {
            submitRequest(
                selectedRequest,
                request,
                messageState,
                journal,
                config,
                account,
                errorState,
                api,
                authority,
                snapshotState,
                recordsState,
                noteRecordsState,
                censusRecordsState,
                detailState,
                issueIdState,
                siteIdState,
                lotIdState,
                scope,
                inProgress
            )
        }
    ) {
        Text("제출")
    }
}

/**
 * Returns the holder's current value. Because it is called during composition, the calling
 * composable recomposes whenever the value changes.
 */
private fun isApprovalChecked(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setApprovalChecked(
    state: MutableState<Boolean>,
    value: Boolean
) {
    state.value = value
}

/**
 * Same read as isApprovalChecked; here it is used for the progress flag that gates the submit
 * button.
 */
private fun isFlagSet(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Internal, so other code in the module can set or clear the selection. Passing null clears it,
 * which both buttons here do.
 */
internal fun setSelectedRequest(
    state: MutableState<StoredAmmunitionRequest?>,
    request: StoredAmmunitionRequest?
) {
    state.value = request
}

/**
 * Every state holder is passed by reference, so the cancellation updates the caller's states
 * directly and nothing is copied back afterwards.
 */
private fun submitRequest(
    selectedRequest: MutableState<StoredAmmunitionRequest?>,
    request: StoredAmmunitionRequest,
    messageState: MutableState<String?>,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    account: MobileAccount,
    errorState: MutableState<String?>,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    snapshotState: MutableState<AmmunitionFieldSnapshot?>,
    recordsState: MutableState<List<StoredAmmunitionRequest>>,
    noteRecordsState: MutableState<List<StoredAmmunitionNote>>,
    censusRecordsState: MutableState<List<StoredAmmunitionCensus>>,
    detailState: MutableState<AmmunitionIssueDetail?>,
    issueIdState: MutableState<String>,
    siteIdState: MutableState<String>,
    lotIdState: MutableState<String>,
    scope: CoroutineScope,
    inProgress: MutableState<Boolean>
) {
    // The selection is emptied before the cancellation is handed off, so it stays empty even if
    // the work later fails.
    setSelectedRequest(selectedRequest, null)
    // work receives the action alongside the progress, error, message and snapshot holders. The
    // action stores references to the same holders, so updates from either side land in the
    // caller's state.
    work(
        scope,
        inProgress,
        errorState,
        messageState,
        snapshotState,
        SubmitRequestAction(
            request = request,
            errorState = errorState,
            journal = journal,
            config = config,
            account = account,
            messageState = messageState,
            api = api,
            authority = authority,
            snapshotState = snapshotState,
            recordsState = recordsState,
            noteRecordsState = noteRecordsState,
            censusRecordsState = censusRecordsState,
            detailState = detailState,
            issueIdState = issueIdState,
            siteIdState = siteIdState,
            lotIdState = lotIdState
        )
    )
}

// Suspended work launched by the submit button.
private data class SubmitRequestAction(
    private val request: StoredAmmunitionRequest,
    private val errorState: MutableState<String?>,
    private val journal: MobileAmmunitionJournal,
    private val config: ServerConfig,
    private val account: MobileAccount,
    private val messageState: MutableState<String?>,
    private val api: MobileCustodyApi,
    private val authority: MobileAuthority,
    private val snapshotState: MutableState<AmmunitionFieldSnapshot?>,
    private val recordsState: MutableState<List<StoredAmmunitionRequest>>,
    private val noteRecordsState: MutableState<List<StoredAmmunitionNote>>,
    private val censusRecordsState: MutableState<List<StoredAmmunitionCensus>>,
    private val detailState: MutableState<AmmunitionIssueDetail?>,
    private val issueIdState: MutableState<String>,
    private val siteIdState: MutableState<String>,
    private val lotIdState: MutableState<String>
) : suspend () -> Unit {
    /**
     * Maps this class's fields onto the cancel action's differently named parameters: config
     * becomes server, detailState becomes chosenIssueState and messageState becomes noticeState.
     * The action is created and invoked in the same expression, so each invoke builds a fresh one.
     */
    override suspend fun invoke() {
        CancelRequestAction(
            original = request,
            snapshotState = snapshotState,
            journal = journal,
            server = config,
            account = account,
            recordsState = recordsState,
            api = api,
            authority = authority,
            noteRecordsState = noteRecordsState,
            censusRecordsState = censusRecordsState,
            chosenIssueState = detailState,
            issueIdState = issueIdState,
            siteIdState = siteIdState,
            lotIdState = lotIdState,
            noticeState = messageState
        )()
    }
}
