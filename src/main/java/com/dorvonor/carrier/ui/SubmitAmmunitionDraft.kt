/*
 * Submits an ammunition draft in a fixed sequence: check it against the loaded snapshot, prepare
 * it in the journal, reload the account's recent records, send the proposal, save the returned
 * receipt, then refresh the screen state. Journal and network calls run on Dispatchers.IO, while
 * every MutableState write happens back on the caller's context. Nothing is caught, so an
 * exception from any step stops all later ones.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionDraft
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitAmmunitionDraft(
    original: AmmunitionDraft,
    snapshotState: MutableState<AmmunitionFieldSnapshot?>,
    journal: MobileAmmunitionJournal,
    server: ServerConfig,
    account: MobileAccount,
    recordsState: MutableState<List<StoredAmmunitionRequest>>,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    noteRecordsState: MutableState<List<StoredAmmunitionNote>>,
    censusRecordsState: MutableState<List<StoredAmmunitionCensus>>,
    chosenIssueState: MutableState<AmmunitionIssueDetail?>,
    issueIdState: MutableState<String>,
    siteIdState: MutableState<String>,
    lotIdState: MutableState<String>,
) {
    // The snapshot is read once, before any I/O, so the identity check compares the state as it
    // stood when submit began.
    val snapshot = snapshotState.value
    // The draft must still belong to the currently loaded custody snapshot.
    check(snapshot?.identity == original.identity) {
        "현재 담당자·원장 상태를 다시 확인해 주세요."
    }
    // The returned record is discarded; this call runs before the records reload and before
    // anything is sent.
    withContext(Dispatchers.IO) { prepareAmmunitionDraft(journal, original) }
    val records = withContext(Dispatchers.IO) { loadRecentAmmunitionRecords(journal, server, account) }
    // This is assigned after withContext returns, so the state is written on the caller's context
    // rather than on IO.
    recordsState.value = records
    // The proposal goes out only after both journal steps succeed; its String result is the
    // receipt passed to saveReceipt.
    val receipt = withContext(Dispatchers.IO) { proposeAmmunition(api, account, original) }
    saveReceipt(journal, server, account, recordsState, original, receipt)
    // Refresh runs last, on the caller's context, and is handed every state holder only after the
    // receipt is saved.
    refreshAfterAmmunitionSubmit(
        api = api,
        authority = authority,
        account = account,
        server = server,
        snapshotState = snapshotState,
        journal = journal,
        noteRecordsState = noteRecordsState,
        censusRecordsState = censusRecordsState,
        recordsState = recordsState,
        chosenIssueState = chosenIssueState,
        issueIdState = issueIdState,
        siteIdState = siteIdState,
        lotIdState = lotIdState,
    )
}
