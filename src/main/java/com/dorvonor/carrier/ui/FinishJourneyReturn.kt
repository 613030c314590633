/*
 * Finishes a return journey by checking the stored journey entry, pausing tracking and storing a
 * finish draft, then sending it and refreshing the screen. The steps run in a fixed order. The
 * local entry must match the session before tracking is paused. The draft is written to the
 * journal before the screen is republished and before the network send. Any failed check throws
 * before anything is stored.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileJourneyEntry
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileJourneyResponse
import com.dorvonor.carrier.data.MobileReturnJson
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.data.MobileReturnSession
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.tracking.ReturnTrackingForegroundService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

/**
 * The MutableState parameters are the screen's state holders, and the calls below write into them
 * through the journal and network steps.
 */
internal suspend fun finishJourneyReturn(
    session: MobileReturnSession,
    context: Context,
    config: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String,
    accounts: MobileCustodyJournal,
    journal: MobileJourneyJournal,
    lease: JourneyScreenLease,
    entryState: MutableState<MobileJourneyEntry?>,
    loadedState: MutableState<Boolean>,
    api: MobileCustodyApi,
    missingCommandState: MutableState<String?>,
    noticeState: MutableState<String?>,
    successState: MutableState<String?>,
    responseState: MutableState<MobileJourneyResponse?>,
    returnReadState: MutableState<MobileReturnRead?>,
) {
    // The result is discarded, so this call only checks or prepares the account before local work
    // begins.
    currentAccount(config, scope, identity, account, principal, accounts)
    // Throws IllegalArgumentException when no local journey entry exists for this scope and
    // principal.
    val readEntry = requireNotNull(readLocal(journal, scope, principal))
    // The caller's session must match the session stored with the entry, so a stale screen cannot
    // finish another journey.
    require(sameJourneySession(readEntry.returnSession, session))
    // A return can only be finished once no earlier attempt is still pending.
    require(readEntry.returnAttempts.none { it.pending })
    // Tracking for this identity and session is paused before the draft is built, so the state
    // used below is the final one.
    val state = ReturnTrackingForegroundService.pauseForFinish(context, trackingKey(identity, session))
    // The service's session is checked again, since the tracking key alone does not prove it
    // belongs to this session.
    require(sameJourneySession(state.session, session))
    // Each finish attempt gets a new random command id.
    val command = UUID.randomUUID().toString()
    // The draft combines the paused tracking state, the command id and the current wall-clock time
    // in milliseconds.
    val draft = MobileReturnJson.finishDraft(state, command, System.currentTimeMillis())
    // Journal writes run on the IO dispatcher to keep disk work off the calling thread.
    withContext(Dispatchers.IO) { prepareReturnDraft(journal, draft) }
    // Runs after the draft is stored and before the send, so the published entry already includes
    // the prepared draft.
    publishLocal(lease, journal, scope, principal, entryState, loadedState)
    sendReturn(
        config,
        scope,
        identity,
        account,
        principal,
        accounts,
        journal,
        api,
        lease,
        entryState,
        loadedState,
        missingCommandState,
        context,
        noticeState,
        successState,
        draft,
    )
    // Reloads the journey after the send, updating the response and return-read states.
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
