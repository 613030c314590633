/*
 * Turns the census resend operation into a function object. The API, account, journal, config,
 * authority, scope and the shared UI state holders are bound when it is created. Each invocation
 * hands the given census record, with that bound context, to resendCensus. It has the same shape
 * as the lookup and close actions, so a list row can hold any of them as a plain
 * (StoredAmmunitionCensus) -> Unit.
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
 * Here authority comes after censusRecords, so this constructor and its call site follow a
 * different order from the other two actions.
 */
internal class CensusResendAction(
    private val api: MobileCustodyApi,
    private val account: MobileAccount,
    private val journal: MobileAmmunitionJournal,
    private val config: ServerConfig,
    private val censusRecords: MutableState<List<StoredAmmunitionCensus>>,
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
     * Holds no logic of its own, so what a resend changes is decided entirely by resendCensus.
     */
    override fun invoke(record: StoredAmmunitionCensus) {
        // Positional arguments must line up with resendCensus's signature. Same-typed holders such
        // as issueId, siteId and lotId, or notice and error, would still type-check if reordered.
        resendCensus(
            api,
            account,
            journal,
            config,
            censusRecords,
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
