/*
 * Finishes a return-tracking session and then reloads the journey. It calls currentAccount, pauses
 * the tracking foreground service under this session's key, and checks that the paused state
 * belongs to the same session. Only after that check passes does it clear the notice and call
 * refreshJourney.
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
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.data.MobileReturnSession
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.tracking.ReturnTrackingForegroundService

/**
 * The context is used only to reach the tracking service. All other arguments except session and
 * notice are passed on to currentAccount or refreshJourney.
 */
internal suspend fun finishReturnTracking(
    context: Context,
    session: MobileReturnSession,
    config: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String,
    accounts: MobileCustodyJournal,
    notice: MutableState<String?>,
    lease: JourneyScreenLease,
    journal: MobileJourneyJournal,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    api: MobileCustodyApi,
    response: MutableState<MobileJourneyResponse?>,
    returnRead: MutableState<MobileReturnRead?>
) {
    currentAccount(config, scope, identity, account, principal, accounts)
    val key = trackingKey(identity, session)
    // The service is paused before the refresh, and the key comes from both identity and session.
    val state = ReturnTrackingForegroundService.pauseForFinish(context, key)
    // The paused tracking state must belong to the session being finished.
    require(sameJourneySession(state.session, session))
    // If the session check fails, require throws IllegalArgumentException, so the notice stays as
    // it was and no refresh runs.
    setNotice(notice, null)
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
