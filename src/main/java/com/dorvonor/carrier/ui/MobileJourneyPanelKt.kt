package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileJourneyEntry
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileJourneyMode
import com.dorvonor.carrier.data.MobileJourneyResponse
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refresh(
    config: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String?,
    custodyJournal: MobileCustodyJournal,
    lease: JourneyScreenLease,
    journey: MobileJourneyJournal,
    entryState: MutableState<MobileJourneyEntry?>,
    loading: MutableState<Boolean>,
    api: MobileCustodyApi,
    responseState: MutableState<MobileJourneyResponse?>,
    readState: MutableState<MobileReturnRead?>,
) {
    val current = currentAccount(config, scope, identity, account, principal, custodyJournal)
    publishLocal(lease, journey, scope, principal, entryState, loading)
    // A null principal throws IllegalArgumentException here, after the local entry is already
    // shown and before any request is sent.
    val response = withContext(Dispatchers.IO) { api.journey(current.token, scope, requireNotNull(principal)) }
    // The plan goes into the journal before the response is exposed, so the local publish and
    // responseState agree.
    withContext(Dispatchers.IO) { journey.adoptPlan(response) }
    publishLocal(lease, journey, scope, principal, entryState, loading)
    responseState.value = response
    // Only a round trip whose outbound leg has a receive command has a return leg to read.
    if (response.plan?.mode != MobileJourneyMode.ROUND_TRIP || response.outboundReceiveCommandId == null) return
    // The session is taken after the plan has been adopted and published again, not from the entry
    // shown before the request.
    val session = entryState.value?.returnSession
    val read = withContext(Dispatchers.IO) {
        api.returnJourney(current.token, returnContext(principal, response), session)
    }
    // The return read is saved before readState is set, in the same order as the plan.
    withContext(Dispatchers.IO) { journey.saveReturnState(read) }
    publishLocal(lease, journey, scope, principal, entryState, loading)
    readState.value = read
}
