/*
 * Runs a scanner-started return check and send. First it resolves the current account and confirms
 * that the locally journaled journey still matches the original return session, with no pending
 * return attempts. It then asks the server for the latest return state and requires ARRIVED. Next
 * it builds a verify draft, records it in the journey journal, publishes the local entry to the
 * screen state, sends it, and refreshes response and read. The draft is journaled before it is
 * sent, so a local record exists before the network call.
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
import com.dorvonor.carrier.data.MobileReturnStatus
import com.dorvonor.carrier.domain.ServerConfig
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun runScanner(
    originalSession: MobileReturnSession,
    token: String,
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String,
    custodyJournal: MobileCustodyJournal,
    journeyJournal: MobileJourneyJournal,
    api: MobileCustodyApi,
    lease: JourneyScreenLease,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    missingCommand: MutableState<String?>,
    context: Context,
    notice: MutableState<String?>,
    success: MutableState<String?>,
    response: MutableState<MobileJourneyResponse?>,
    read: MutableState<MobileReturnRead?>
) {
    val current = currentAccount(
        server,
        scope,
        identity,
        account,
        principal,
        custodyJournal
    )
    // requireNotNull and require throw when their checks fail. Any failed check aborts the run
    // before the journal is written.
    val currentEntry = requireNotNull(readLocal(journeyJournal, scope, principal))
    require(sameJourneySession(currentEntry.returnSession, originalSession))
    // A new attempt cannot start while an earlier attempt is still pending.
    require(currentEntry.returnAttempts.none { it.pending })
    val latest = withContext(Dispatchers.IO) {
        freshReturn(api, current, originalSession)
    }
    // A null state fails this check just as any status other than ARRIVED does, and the call
    // throws with the given message.
    require(latest.state?.status == MobileReturnStatus.ARRIVED) { "현재 A 도착 상태를 다시 확인해 주세요." }
    // A random UUID gives each draft its own id, so repeated scans never reuse one.
    val draft = MobileReturnJson.verifyDraft(
        originalSession,
        UUID.randomUUID().toString(),
        token
    )
    withContext(Dispatchers.IO) { scannerPrepareReturn(journeyJournal, draft) }
    publishLocal(
        lease,
        journeyJournal,
        scope,
        principal,
        entry,
        loaded
    )
    sendReturn(
        server,
        scope,
        identity,
        account,
        principal,
        custodyJournal,
        journeyJournal,
        api,
        lease,
        entry,
        loaded,
        missingCommand,
        context,
        notice,
        success,
        draft
    )
    // This call is reached only if sendReturn returns without throwing. An exception there skips
    // the refresh.
    refresh(
        server,
        scope,
        identity,
        account,
        principal,
        custodyJournal,
        lease,
        journeyJournal,
        entry,
        loaded,
        api,
        response,
        read
    )
}
