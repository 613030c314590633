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

/**
 * Forwards every argument unchanged to sendCancellation, in the same order.
 * Here authority and server must be non-null. issueId, siteId, lotId and notice are all
 * MutableState<String>, so swapping two of them in either list still compiles but hands the wrong
 * field to the delegate.
 */
internal suspend fun cancelAmmunitionRequest(
    api: MobileCustodyApi,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    authority: MobileAuthority,
    server: ServerConfig,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    noteRecords: MutableState<List<StoredAmmunitionNote>>,
    censusRecords: MutableState<List<StoredAmmunitionCensus>>,
    records: MutableState<List<StoredAmmunitionRequest>>,
    chosenIssue: MutableState<AmmunitionIssueDetail?>,
    issueId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>,
    notice: MutableState<String?>,
    record: StoredAmmunitionRequest,
) = sendCancellation(
    api, account, journal, authority, server, snapshot, noteRecords, censusRecords, records, chosenIssue, issueId, siteId, lotId, notice, record,
)
