/*
 * Packages the census lookup as a callback object. Construction fixes the API, authority, account,
 * journal, config, coroutine scope and all the Compose state holders. Invoking it with a census
 * record forwards that record, plus the fixed context, to lookupCensus. It takes the same holder
 * types as CensusCloseAction and CensusResendAction, so one set of states can be handed to all
 * three.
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
 * Its constructor order starts with api and authority, unlike the close action, and only needs to
 * match the way callers build it.
 */
internal class CensusLookupAction(
    private val api: MobileCustodyApi,
    private val authority: MobileAuthority,
    private val account: MobileAccount,
    private val journal: MobileAmmunitionJournal,
    private val config: ServerConfig,
    private val censusRecords: MutableState<List<StoredAmmunitionCensus>>,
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
     * Any work, state change or launch on scope happens inside lookupCensus, not here.
     */
    override fun invoke(record: StoredAmmunitionCensus) {
        // This order must track lookupCensus's own parameter order. The three MutableState<String>
        // ids and the two MutableState<String?> messages can be swapped without a compile error.
        lookupCensus(
            api,
            authority,
            account,
            journal,
            config,
            censusRecords,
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
