/*
 * Fetches the server's result for one stored census, saves it in the journal, then reloads the
 * census list and refreshes the rest of the screen state. lookupCensus runs the fetch on the IO
 * dispatcher inside a block given to work, then calls saveCensusResult. The same MutableState
 * holders are passed through both functions, so the UI reads the updated values. The receipt is
 * written before the reload so that the reloaded list reflects it.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCensusResult(journal: MobileAmmunitionJournal, config: ServerConfig, account: MobileAccount, censusRecords: MutableState<List<StoredAmmunitionCensus>>, api: MobileCustodyApi, authority: MobileAuthority, snapshot: MutableState<AmmunitionFieldSnapshot?>, noteRecords: MutableState<List<StoredAmmunitionNote>>, records: MutableState<List<StoredAmmunitionRequest>>, chosenIssue: MutableState<AmmunitionIssueDetail?>, issueId: MutableState<String>, siteId: MutableState<String>, lotId: MutableState<String>, notice: MutableState<String?>, census: StoredAmmunitionCensus, text: String) {
    // The journal write gets census.original and the fetched text, and runs on the IO dispatcher.
    withContext(Dispatchers.IO) { journal.censusReceipt(census.original, text) }
    // Runs only after the write returns, so censusRecords is rebuilt with the new receipt.
    reloadCensuses(journal, config, account, censusRecords)
    refresh(api, authority, account, config, snapshot, journal, noteRecords, censusRecords, records, chosenIssue, issueId, siteId, lotId)
    // Set last, so the notice appears only if the save, reload and refresh all return without
    // throwing.
    notice.value = "실사 원문의 서버 결과를 확인하고 보관했습니다."
}
fun lookupCensus(api: MobileCustodyApi, authority: MobileAuthority, account: MobileAccount, journal: MobileAmmunitionJournal, config: ServerConfig, censusRecords: MutableState<List<StoredAmmunitionCensus>>, snapshot: MutableState<AmmunitionFieldSnapshot?>, noteRecords: MutableState<List<StoredAmmunitionNote>>, records: MutableState<List<StoredAmmunitionRequest>>, chosenIssue: MutableState<AmmunitionIssueDetail?>, issueId: MutableState<String>, siteId: MutableState<String>, lotId: MutableState<String>, notice: MutableState<String?>, scope: CoroutineScope, working: MutableState<Boolean>, error: MutableState<String?>, census: StoredAmmunitionCensus) {
    // The fetch and save run as the block given to work, together with working, error, notice and
    // snapshot.
    work(scope, working, error, notice, snapshot) {
        // The fetched text goes unchanged to saveCensusResult.
        val text = withContext(Dispatchers.IO) { lookupCensusResult(api, authority, account, census) }
        saveCensusResult(journal, config, account, censusRecords, api, authority, snapshot, noteRecords, records, chosenIssue, issueId, siteId, lotId, notice, census, text)
    }
}
