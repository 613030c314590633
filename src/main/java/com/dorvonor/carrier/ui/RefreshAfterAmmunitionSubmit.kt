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
 * Named wrapper over refresh, so the submit flow reads as its own step. Every state holder is
 * passed through in refresh's order, unchanged. No dispatcher switch happens here, so refresh runs on the
 * caller's context and writes the states from there.
 */
internal suspend fun refreshAfterAmmunitionSubmit(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    server: ServerConfig,
    snapshotState: MutableState<AmmunitionFieldSnapshot?>,
    journal: MobileAmmunitionJournal,
    noteRecordsState: MutableState<List<StoredAmmunitionNote>>,
    censusRecordsState: MutableState<List<StoredAmmunitionCensus>>,
    recordsState: MutableState<List<StoredAmmunitionRequest>>,
    chosenIssueState: MutableState<AmmunitionIssueDetail?>,
    issueIdState: MutableState<String>,
    siteIdState: MutableState<String>,
    lotIdState: MutableState<String>,
) = refresh(
    api,
    authority,
    account,
    server,
    snapshotState,
    journal,
    noteRecordsState,
    censusRecordsState,
    recordsState,
    chosenIssueState,
    issueIdState,
    siteIdState,
    lotIdState,
)
