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
 * Forwards every argument unchanged to recover. Like
 * cancelAmmunitionRequest, authority and config must be non-null; records
 * comes before snapshot. The four MutableState<String> holders share one type, so a reordering
 * still compiles.
 */
internal suspend fun recoverAmmunitionRequest(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    records: MutableState<List<StoredAmmunitionRequest>>,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    noteRecords: MutableState<List<StoredAmmunitionNote>>,
    censusRecords: MutableState<List<StoredAmmunitionCensus>>,
    chosenIssue: MutableState<AmmunitionIssueDetail?>,
    issueId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>,
    notice: MutableState<String?>,
    record: StoredAmmunitionRequest,
) = recover(
    api, authority, account, journal, config, records, snapshot, noteRecords, censusRecords, chosenIssue, issueId, siteId, lotId, notice, record,
)
