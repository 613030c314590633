/*
 * Cancels a pending return attempt: it calls currentAccount, confirms the missing command, records
 * a cancellation draft in the journey journal, republishes the local journal into screen state,
 * and only then sends the cancellation.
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
import com.dorvonor.carrier.data.MobileReturnCommandDraft
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.domain.ServerConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The return attempt must still be pending without a cancellation both before the
// cancellation draft is recorded and, with that draft, after it is published.
internal suspend fun cancelReturn(
    original: MobileReturnCommandDraft,
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String,
    accounts: MobileCustodyJournal,
    missingCommandState: MutableState<String?>,
    journal: MobileJourneyJournal,
    lease: JourneyScreenLease,
    entryState: MutableState<MobileJourneyEntry?>,
    loadedState: MutableState<Boolean>,
    api: MobileCustodyApi,
    context: Context,
    noticeState: MutableState<String?>,
    successState: MutableState<String?>,
    responseState: MutableState<MobileJourneyResponse?>,
    returnReadState: MutableState<MobileReturnRead?>
) {
    currentAccount(server, scope, identity, account, principal, accounts)
    // Proceeds only when the screen flags this exact command as missing; any other value, null
    // included, throws IllegalArgumentException with the message below.
    require(missingCommandState.value == original.commandId) {
        "원래 요청의 실행 결과를 먼저 확인해 주세요."
    }
    // singleOrNull yields null when no attempt or more than one attempt holds this draft, and the
    // safe calls yield null when nothing is read locally, so requireNotNull throws in each case.
    val attempt = requireNotNull(
        readLocal(journal, scope, principal)?.returnAttempts?.singleOrNull { it.draft == original }
    )
    require(attempt.pending && attempt.cancellationDraft == null)
    // Journal preparation runs on the IO dispatcher; the returned draft is kept so it can be
    // matched against the published copy.
    val draft = withContext(Dispatchers.IO) { prepareCancellation(journal, original) }
    // Publishing rereads the journal into screen state, so the attempt is looked up again and only
    // the published copy is checked before sending.
    val published = publishLocal(lease, journal, scope, principal, entryState, loadedState)
    val published_attempt = requireNotNull(published?.returnAttempts?.singleOrNull { it.draft == original })
    require(published_attempt.cancellationDraft == draft && published_attempt.pending)
    sendCancellation(
        server,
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
        responseState,
        returnReadState,
        draft
    )
}
