/*
 * Starts a journey refresh by forwarding every argument unchanged to refreshJourney. Unlike
 * finishReturnTracking and recoverAndRefreshJourney, it does no account check and no journal
 * recovery of its own.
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
 * The parameters follow refreshJourney's own order, with lease before journal. Anything
 * refreshJourney throws reaches the caller's coroutine.
 */
internal suspend fun launchJourneyRefresh(
    config: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String,
    accounts: MobileCustodyJournal,
    lease: JourneyScreenLease,
    journal: MobileJourneyJournal,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    api: MobileCustodyApi,
    response: MutableState<MobileJourneyResponse?>,
    returnRead: MutableState<MobileReturnRead?>
) {
    refreshJourney(
        config,
        scope,
        identity,
        account,
        principal,
        accounts,
        lease,
        journal,
        entry,
        loaded,
        api,
        response,
        returnRead
    )
}
