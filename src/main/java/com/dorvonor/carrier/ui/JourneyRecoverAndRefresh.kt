/*
 * Recovers the journey journal from an interrupted write before reloading the journey. The order
 * is currentAccount, then journal recovery on the IO dispatcher, then refreshJourney, so the
 * refresh reads the journal only after recovery has returned.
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

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * This function takes journal before lease, but refreshJourney takes lease before journal, so the
 * arguments are swapped at the call below.
 */
internal suspend fun recoverAndRefreshJourney(
    config: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String,
    accounts: MobileCustodyJournal,
    journal: MobileJourneyJournal,
    lease: JourneyScreenLease,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    api: MobileCustodyApi,
    response: MutableState<MobileJourneyResponse?>,
    returnRead: MutableState<MobileReturnRead?>
) {
    currentAccount(config, scope, identity, account, principal, accounts)
    // withContext suspends until recoverInterruptedWrite returns, which keeps that journal work
    // off the caller's dispatcher. Any exception from it propagates and skips the refresh.
    withContext(Dispatchers.IO) { journal.recoverInterruptedWrite() }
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
