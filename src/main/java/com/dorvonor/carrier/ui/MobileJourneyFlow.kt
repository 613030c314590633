/*
 * Runs the whole journey-planning sequence on the caller's coroutine and moves only the blocking
 * API and journal calls onto Dispatchers.IO. The steps run strictly in order, and each check
 * guards the next step. The passed MutableState holders are the screen state that the helpers
 * update.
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
import com.dorvonor.carrier.data.MobileJourneyJson
import com.dorvonor.carrier.data.MobileJourneyMode
import com.dorvonor.carrier.data.MobileJourneyResponse
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.domain.ServerConfig

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Prepares a journey plan, records it locally, submits it and then refreshes the screen state.
internal suspend fun runMobileJourneyFlow(
    scope: CustodyDraftScope,
    config: ServerConfig,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String?,
    accountJournal: MobileCustodyJournal,
    api: MobileCustodyApi,
    modeState: MutableState<MobileJourneyMode>,
    journal: MobileJourneyJournal,
    lease: JourneyScreenLease,
    entryState: MutableState<MobileJourneyEntry?>,
    loadedState: MutableState<Boolean>,
    missingCommandState: MutableState<String?>,
    noticeState: MutableState<String?>,
    responseState: MutableState<MobileJourneyResponse?>,
    returnReadState: MutableState<MobileReturnRead?>,
) {
    // The account resolved here supplies the token for both the journey lookup and the plan
    // submission.
    val activeAccount = currentAccount(config, scope, identity, account, principal, accountJournal)
    val response = withContext(Dispatchers.IO) {
        // A null principal throws IllegalArgumentException here, before any server call.
        api.journey(activeAccount.token, scope, requireNotNull(principal))
    }
    val lookup = withContext(Dispatchers.IO) {
        fetchDelivery(api, scope, response, activeAccount)
    }
    // A failed check throws before any draft is built or written, so nothing is recorded for a
    // scope mismatch.
    require(lookup.scope == scope && canPrepareJourney(lookup))
    // Each run passes a fresh random UUID string, so repeated runs never share that value.
    val draft = MobileJourneyJson.preparePlan(
        response,
        modeState.value,
        UUID.randomUUID().toString(),
    )
    // The draft is written to the journal before it is submitted to the server.
    withContext(Dispatchers.IO) { preparePlanInBackground(journal, draft) }
    val entry = requireNotNull(
        publishLocal(
            lease, journal, scope, principal, entryState, loadedState,
        )
    )
    // The entry just published must hold this exact draft and no receipt yet; otherwise the plan
    // is not submitted.
    require(entry.planDraft == draft && entry.planReceipt == null)
    val receipt = withContext(Dispatchers.IO) {
        api.planJourney(activeAccount.token, draft)
    }
    // The receipt is stored only after planJourney returns, and the screen state is refreshed
    // last.
    savePlanReceipt(
        journal, lease, scope, principal, entryState, loadedState,
        missingCommandState, noticeState, draft, receipt,
    )
    refresh(
        config, scope, identity, account, principal, accountJournal, lease,
        journal, entryState, loadedState, api, responseState, returnReadState,
    )
}
