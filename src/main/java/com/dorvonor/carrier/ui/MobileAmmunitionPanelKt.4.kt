/*
 * Pushes a stored ammunition census to the server, either sending it again or closing it first,
 * with both paths running inside the shared work wrapper that receives the scope and the busy,
 * error, notice and snapshot states. Each path ends by handing the raw server response to
 * saveCensusResult along with the same UI states, so handling of the answer is shared. Closing
 * writes the closure to the journal and reloads the census list before any network call is made.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionCensusJson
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

// Sends a stored census to the server again and saves the server's answer.
internal fun resendCensus(
    api: MobileCustodyApi,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    censusRecords: MutableState<List<StoredAmmunitionCensus>>,
    authority: MobileAuthority,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    noteRecords: MutableState<List<StoredAmmunitionNote>>,
    records: MutableState<List<StoredAmmunitionRequest>>,
    chosenIssue: MutableState<AmmunitionIssueDetail?>,
    issueId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    census: StoredAmmunitionCensus,
) {
    // If resendCensusRaw returns null, requireNotNull throws inside the work block, so
    // saveCensusResult is never reached for that attempt.
    work(scope, busy, error, notice, snapshot) {
        // Network call runs off the main thread; its raw response is handed on.
        val raw = withContext(Dispatchers.IO) {
            // A census closed on this device sends its stored closure; otherwise the original.
            requireNotNull(resendCensusRaw(census, api, account))
        }
        // The census passed here is the caller's stored record as it was when resend started,
        // paired with the fresh raw response.
        saveCensusResult(
            journal, config, account, censusRecords, api, authority, snapshot, noteRecords, records,
            chosenIssue, issueId, siteId, lotId, notice, census, raw,
        )
    }
}

// Closes a stored census: records the closure locally, refreshes the list, then sends the closure.
internal fun closeCensus(
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    account: MobileAccount,
    censusRecords: MutableState<List<StoredAmmunitionCensus>>,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    noteRecords: MutableState<List<StoredAmmunitionNote>>,
    records: MutableState<List<StoredAmmunitionRequest>>,
    chosenIssue: MutableState<AmmunitionIssueDetail?>,
    issueId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    census: StoredAmmunitionCensus,
) {
    work(scope, busy, error, notice, snapshot) {
        // Reuse an existing closure, otherwise build one from the original census.
        val closure = census.closure ?: MobileAmmunitionCensusJson.closure(census.original, true)
        // The journal write runs on the IO dispatcher, away from the caller's context.
        withContext(Dispatchers.IO) {
            closeCensusRecord(journal, census, closure)
        }
        // The list reload comes after the write and before the network call, so the closed state
        // appears locally even while the send is pending.
        reloadCensuses(journal, config, account, censusRecords)
        val raw = withContext(Dispatchers.IO) {
            // A null reply here throws after the local closure is already saved, leaving the
            // census closed in the journal with no saved server result.
            requireNotNull(reconcileCensus(api, account, closure))
        }
        // The census argument is the record captured before closing, not the one just reloaded
        // into censusRecords.
        saveCensusResult(
            journal, config, account, censusRecords, api, authority, snapshot, noteRecords, records,
            chosenIssue, issueId, siteId, lotId, notice, census, raw,
        )
    }
}
