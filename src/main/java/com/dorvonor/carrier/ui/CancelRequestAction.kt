/*
 * Cancels a stored request in a fixed order: read the field snapshot, prepare the cancellation in
 * the journal, reload the account's records, then send. It shares the screen's mutable states with
 * sendCancellation, so both steps update the same notice, record lists and selection fields.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionCancellationJson
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionCensus
import com.dorvonor.carrier.data.StoredAmmunitionNote
import com.dorvonor.carrier.data.StoredAmmunitionRequest
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Journals a cancellation of the original request built from the current
 * snapshot, refreshes the account's records and sends the cancellation.
 */
internal class CancelRequestAction(
    private val original: StoredAmmunitionRequest,
    private val snapshotState: MutableState<AmmunitionFieldSnapshot?>,
    private val journal: MobileAmmunitionJournal,
    private val server: ServerConfig,
    private val account: MobileAccount,
    private val recordsState: MutableState<List<StoredAmmunitionRequest>>,
    private val api: MobileCustodyApi,
    private val authority: MobileAuthority,
    private val noteRecordsState: MutableState<List<StoredAmmunitionNote>>,
    private val censusRecordsState: MutableState<List<StoredAmmunitionCensus>>,
    private val chosenIssueState: MutableState<AmmunitionIssueDetail?>,
    private val issueIdState: MutableState<String>,
    private val siteIdState: MutableState<String>,
    private val lotIdState: MutableState<String>,
    private val noticeState: MutableState<String?>,
) {
    suspend operator fun invoke() {
        // Throws IllegalArgumentException when no snapshot is set, so this must only be invoked
        // after the fields have been captured.
        val snapshot = requireNotNull(snapshotState.value)
        val draft = MobileAmmunitionCancellationJson.draft(snapshot, original)
        // Journal work runs on the IO dispatcher, and the returned request, not the draft, is what
        // is later sent.
        val request = withContext(Dispatchers.IO) { journal.prepareCancellation(original.original, draft) }
        // The list is reloaded before the send starts, so the screen reflects the journal during
        // the send, and the assignment happens back on the caller's context.
        recordsState.value = withContext(Dispatchers.IO) { journal.recentForAccount(server.baseUrl, account) }
        // The send receives the same states so it can write its results into them.
        sendCancellation(
            api, account, journal, authority, server,
            snapshotState, noteRecordsState, censusRecordsState, recordsState,
            chosenIssueState, issueIdState, siteIdState, lotIdState, noticeState, request,
        )
    }
}
