/*
 * Wraps the close-census operation as a reusable callback. An instance captures the journal,
 * server config, account, API, authority, coroutine scope and every Compose state holder once.
 * Each call then passes a single census record, together with that captured context, to
 * closeCensus. Because the class is itself a (StoredAmmunitionCensus) -> Unit, a UI can use it
 * wherever a plain per-row lambda is expected.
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

/**
 * The constructor mirrors closeCensus's full argument list, and the suppression only silences the
 * LongParameterList check on that count.
 */
@Suppress("LongParameterList")
internal class CensusCloseAction(
    private val journal: MobileAmmunitionJournal,
    private val config: ServerConfig,
    private val account: MobileAccount,
    private val censusRecords: MutableState<List<StoredAmmunitionCensus>>,
    private val api: MobileCustodyApi,
    private val authority: MobileAuthority,
    private val snapshot: MutableState<AmmunitionFieldSnapshot?>,
    private val noteRecords: MutableState<List<StoredAmmunitionNote>>,
    private val records: MutableState<List<StoredAmmunitionRequest>>,
    private val chosenIssue: MutableState<AmmunitionIssueDetail?>,
    private val issueId: MutableState<String>,
    private val siteId: MutableState<String>,
    private val lotId: MutableState<String>,
    private val notice: MutableState<String?>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>
) : (StoredAmmunitionCensus) -> Unit {
    /**
     * Does nothing besides delegate, so any state change or use of scope happens inside
     * closeCensus.
     */
    override fun invoke(record: StoredAmmunitionCensus) {
        // Arguments are positional, so their order must match closeCensus exactly. issueId, siteId
        // and lotId share one type, as do notice and error, so swapping any two of them would
        // still compile but route the wrong state.
        closeCensus(
            journal,
            config,
            account,
            censusRecords,
            api,
            authority,
            snapshot,
            noteRecords,
            records,
            chosenIssue,
            issueId,
            siteId,
            lotId,
            notice,
            scope,
            busy,
            error,
            record
        )
    }
}
