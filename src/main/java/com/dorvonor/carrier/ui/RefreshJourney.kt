/*
 * Gives the journey screen a refresh entry point that passes everything straight to refresh, which
 * updates the entry, loaded, response and return-read states.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileJourneyEntry
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileJourneyResponse
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.domain.ServerConfig

/**
 * Uses the same parameter order as refresh, so each argument passes through unchanged.
 */
internal suspend fun refreshJourney(
    config: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String,
    accounts: MobileCustodyJournal,
    lease: JourneyScreenLease,
    journal: MobileJourneyJournal,
    entryState: MutableState<MobileJourneyEntry?>,
    loadedState: MutableState<Boolean>,
    api: MobileCustodyApi,
    responseState: MutableState<MobileJourneyResponse?>,
    returnReadState: MutableState<MobileReturnRead?>,
) {
    // Adds no checks or state changes of its own, and anything refresh throws reaches the caller.
    refresh(
        config,
        scope,
        identity,
        account,
        principal,
        accounts,
        lease,
        journal,
        entryState,
        loadedState,
        api,
        responseState,
        returnReadState,
    )
}
