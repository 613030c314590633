/*
 * Reloads the ammunition panel's state from the server and the local journal, then brings the
 * caller's selections into line with the result. The fetch and journal work runs on
 * Dispatchers.IO, while the MutableState writes stay on the caller's context. The selection checks
 * at the end test against the new workspace, so they must run after it is loaded.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionHistoryJson
import com.dorvonor.carrier.data.MobileAmmunitionIssuesJson
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionCensus
import com.dorvonor.carrier.data.StoredAmmunitionNote
import com.dorvonor.carrier.data.StoredAmmunitionRequest
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refresh(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    config: ServerConfig,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    journal: MobileAmmunitionJournal,
    notes: MutableState<List<StoredAmmunitionNote>>,
    censuses: MutableState<List<StoredAmmunitionCensus>>,
    requests: MutableState<List<StoredAmmunitionRequest>>,
    selectedDetail: MutableState<AmmunitionIssueDetail?>,
    selectedRowId: MutableState<String>,
    selectedSiteId: MutableState<String>,
    selectedLotId: MutableState<String>,
) {
        // On failure the snapshot is cleared before the error propagates.
        try {
            val next = withContext(Dispatchers.IO) {
                MobileAmmunitionHistoryJson.workspace(
                    api.ammunitionFieldWorkspace(authority, account.token),
                    config.baseUrl,
                    account,
                    true,
                    true
                )
            }
            val recent = withContext(Dispatchers.IO) {
                // A request still waiting for approval takes the server's current result, so an
                // approval made elsewhere shows without resending the original.
                loadRecentAmmunitionRecords(journal, config, account)
                    .filter { it.receipt?.status == "PENDING" && it.cancellation == null }
                    .forEach { journal.receipt(it.original, api.ammunitionCommand(authority, account.token, it.original.commandId)) }
                // The records are read a second time so the returned list includes any receipts
                // that the loop above just wrote to the journal.
                loadRecentAmmunitionRecords(journal, config, account)
            }
            notes.value = withContext(Dispatchers.IO) { journal.notesForAccount(config.baseUrl, account) }
            reloadCensuses(journal, config, account, censuses)
            // The snapshot and the request list are published only after the workspace, record and
            // note loads have all succeeded.
            snapshot.value = next
            requests.value = recent
            // An open detail is kept only if it belongs to the new workspace's history context and
            // still matches the selected row. In that case it is fetched again against the new
            // snapshot; otherwise it becomes null.
            selectedDetail.value = selectedDetail.value?.takeIf {
                it.context == next.historyContext && it.row.id == selectedRowId.value
            }?.let {
                withContext(Dispatchers.IO) {
                    MobileAmmunitionIssuesJson.detail(
                        api.ammunitionIssue(authority, account.token, it.row.id),
                        next,
                        it.row
                    )
                }
            }
            // This clears the row id whenever no detail survives, so the id and the detail stay in
            // step.
            if (selectedDetail.value == null) selectedRowId.value = ""
            // If the selected site has disappeared, the first remaining site is chosen. For
            // example, a selection of "A" with sites ["B","C"] becomes "B". With no sites, it
            // becomes "".
            if (selectedSiteId.value !in next.sites.map { it.id }) selectedSiteId.value = next.sites.firstOrNull()?.id.orEmpty()
            // Lots follow the same rule as sites.
            if (selectedLotId.value !in next.lots.map { it.id }) selectedLotId.value = next.lots.firstOrNull()?.id.orEmpty()
        } catch (error: Exception) {
            snapshot.value = null
            throw error
        }
    }
