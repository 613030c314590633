/*
 * Keeps a carrier's journey screen in step with the server and starts or resumes return-leg GPS
 * tracking. `refresh` resolves the account, fetches the journey, stores the plan in the local
 * journal and republishes the local entry into Compose state; for a round trip it also reads and
 * stores the return leg. `beginReturn` and `resumeGps` hand their bodies to `work` with the shared
 * lease, journal and state holders. `beginReturn` refreshes, checks eligibility, saves a start
 * draft locally, sends it and starts GPS on the session in the receipt. `resumeGps` restarts GPS
 * from the locally saved session without fetching the journey.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileJourneyEntry
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileJourneyMode
import com.dorvonor.carrier.data.MobileJourneyResponse
import com.dorvonor.carrier.data.MobileReturnAction
import com.dorvonor.carrier.data.MobileReturnAttempt
import com.dorvonor.carrier.data.MobileReturnJson
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.data.MobileReturnSession
import com.dorvonor.carrier.data.MobileReturnStatus
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.tracking.GpsSessionOwnership
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Publishes local state three times: before the network call, after the plan is adopted and after
 * the return state is saved. The screen therefore shows the journal's view at each stage before
 * the matching response state is assigned.
 */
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
    // Resolved first so every request below uses its token.
    val current = currentAccount(config, scope, identity, account, principal, custodyJournal)
    publishLocal(lease, journey, scope, principal, entryState, loading)
    // A null `principal` makes `requireNotNull` throw inside the IO block, before any request is
    // sent.
    val response = withContext(Dispatchers.IO) { api.journey(current.token, scope, requireNotNull(principal)) }
    withContext(Dispatchers.IO) { journey.adoptPlan(response) }
    publishLocal(lease, journey, scope, principal, entryState, loading)
    responseState.value = response
    // Only a round trip whose outbound leg has a receive command has a return leg to read.
    if (response.plan?.mode != MobileJourneyMode.ROUND_TRIP || response.outboundReceiveCommandId == null) return
    // Read from the entry published just above, so the session reflects the newly adopted plan.
    val session = entryState.value?.returnSession
    val read = withContext(Dispatchers.IO) {
        api.returnJourney(current.token, returnContext(principal, response), session)
    }
    // Saved before `readState` is assigned, so the journal and the published entry already hold
    // this read when observers see it.
    withContext(Dispatchers.IO) { journey.saveReturnState(read) }
    publishLocal(lease, journey, scope, principal, entryState, loading)
    readState.value = read
}

internal fun beginReturn(
    context: Context,
    config: ServerConfig,
    sessionScope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String,
    accounts: MobileCustodyJournal,
    lease: JourneyScreenLease,
    journal: MobileJourneyJournal,
    journalState: MutableState<MobileJourneyEntry?>,
    summaryLoadedState: MutableState<Boolean>,
    api: MobileCustodyApi,
    responseState: MutableState<MobileJourneyResponse?>,
    returnReadState: MutableState<MobileReturnRead?>,
    shipmentState: State<MobileShipment>,
    pendingCommandState: MutableState<String?>,
    noticeState: MutableState<String?>,
    messageState: MutableState<String?>,
    scope: CoroutineScope,
    workingState: MutableState<Boolean>,
    trackingResumedState: State<Boolean>,
    permissionAction: MutableState<JourneyPermissionAction?>,
    returnSessionState: MutableState<MobileReturnSession?>
) = work(lease, scope, workingState, trackingResumedState, permissionAction, returnSessionState, noticeState, journal, sessionScope, principal, journalState, summaryLoadedState) {
    // `check` throws `IllegalStateException` without fine location permission; nothing has run yet
    // at that point.
    check(hasFinePermission(context))
    // The message asks the user to wait until every upload from the earlier GPS session has
    // finished before starting the return.
    require(GpsSessionOwnership.state.value == null) { "이전 GPS의 전송이 모두 끝난 뒤 복귀를 시작해 주세요." }
    // After this call, `responseState` holds the fresh summary that the checks below depend on.
    refresh(config, sessionScope, identity, account, principal, accounts, lease, journal, journalState,
        summaryLoadedState, api, responseState, returnReadState)
    val summary = requireNotNull(responseState.value)
    // Both server flags must allow a return, and the shipment must already have a receive receipt.
    require(summary.returnTrackingSupported && summary.canStartReturn &&
        shipmentState.value.receiveReceipt != null)
    // Read after the refresh, so it includes any return state saved by that refresh.
    val entry = readLocal(journal, sessionScope, principal)
    // A new return may only start when no session exists and no earlier attempt is still pending.
    require(entry?.returnSession == null &&
        entry?.returnAttempts?.any(MobileReturnAttempt::pending) != true)
    // The draft takes two freshly generated random UUID strings and the current wall-clock time in
    // milliseconds.
    val draft = MobileReturnJson.startDraft(returnContext(principal, summary),
        UUID.randomUUID().toString(), UUID.randomUUID().toString(),
        System.currentTimeMillis())
    // Store the new draft locally before sending it.
    withContext(Dispatchers.IO) {
        beginReturnPrepare(journal, draft)
    }
    // The prepared draft appears on screen before the network send starts.
    publishLocal(lease, journal, sessionScope, principal,
        journalState, summaryLoadedState)
    val receipt = sendReturn(config, sessionScope, identity, account, principal, accounts, journal, api, lease,
        journalState, summaryLoadedState, pendingCommandState, context, noticeState,
        messageState, draft)
    // GPS starts only after `sendReturn` has returned a receipt, and it uses the session from that
    // receipt.
    startGps(context, identity, noticeState, receipt.session)
}

/**
 * Restarts GPS for an existing return session using only the local journal; unlike `beginReturn`,
 * it does not fetch the journey.
 */
internal fun resumeGps(
    context: Context,
    config: ServerConfig,
    sessionScope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String,
    accounts: MobileCustodyJournal,
    journal: MobileJourneyJournal,
    noticeState: MutableState<String?>,
    lease: JourneyScreenLease,
    scope: CoroutineScope,
    workingState: MutableState<Boolean>,
    trackingResumedState: State<Boolean>,
    permissionAction: MutableState<JourneyPermissionAction?>,
    returnSessionState: MutableState<MobileReturnSession?>,
    journalState: MutableState<MobileJourneyEntry?>,
    summaryLoadedState: MutableState<Boolean>
) = work(lease, scope, workingState, trackingResumedState, permissionAction, returnSessionState, noticeState, journal, sessionScope, principal, journalState, summaryLoadedState) {
    check(hasFinePermission(context))
    // The result is not used here; the call only runs before the journal is read.
    currentAccount(config, sessionScope, identity, account, principal, accounts)
    val entry = requireNotNull(readLocal(journal, sessionScope, principal))
    // The message asks the user to confirm the outcome of the original request first.
    require(entry.returnAttempts.none(MobileReturnAttempt::pending)) { "원래 요청의 결과를 먼저 확인해 주세요." }
    // Tracking can only resume for a return that is neither completed nor already finished.
    require(entry.returnSnapshot?.status != MobileReturnStatus.COMPLETED &&
        entry.returnAttempts.none {
            // Any attempt whose receipt recorded a FINISH action blocks resuming, even if the
            // snapshot is not yet COMPLETED.
            it.receipt?.action == MobileReturnAction.FINISH
        })
    // A missing session fails here, after every attempt check has passed.
    val session = requireNotNull(entry.returnSession)
    startGps(context, identity, noticeState, session)
}
