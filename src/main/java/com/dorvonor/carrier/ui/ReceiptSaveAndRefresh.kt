/*
 * Chains three steps for a stored request. It gets raw bytes from proposeRecordRaw on the IO
 * dispatcher, passes them with record.original to saveReceipt, and then calls refresh with the
 * API, authority and every state holder. The steps run strictly in sequence inside one suspend
 * call, so the caller's coroutine waits for all of them.
 */
package com.dorvonor.carrier.ui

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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Fetches the receipt off the main thread, stores it against the original draft, then reloads the panel state.
internal suspend fun receiptSaveAndRefresh(
    record: StoredAmmunitionRequest,
    api: MobileCustodyApi,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    records: MutableState<List<StoredAmmunitionRequest>>,
    authority: MobileAuthority,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    noteRecords: MutableState<List<StoredAmmunitionNote>>,
    censusRecords: MutableState<List<StoredAmmunitionCensus>>,
    chosenIssue: MutableState<AmmunitionIssueDetail?>,
    issueId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>
) {
    // withContext suspends until proposeRecordRaw returns and hands back its result. If it throws,
    // the exception propagates and neither saveReceipt nor refresh runs.
    val bytes =
        withContext(Dispatchers.IO) { proposeRecordRaw(api, account, record) }
    // Runs back on the caller's context, keyed by record.original rather than by the request
    // itself.
    saveReceipt(journal, config, account, records, record.original, bytes)
    // Called only after saveReceipt has returned, so whatever it leaves in the journal and records
    // is in place before refresh reads that state.
    refresh(
        api,
        authority,
        account,
        config,
        snapshot,
        journal,
        noteRecords,
        censusRecords,
        records,
        chosenIssue,
        issueId,
        siteId,
        lotId
    )
}
