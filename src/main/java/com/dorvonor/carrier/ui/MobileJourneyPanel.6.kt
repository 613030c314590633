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
import com.dorvonor.carrier.data.MobileReturnCommandDraft
import com.dorvonor.carrier.data.MobileReturnCommandReceipt
import com.dorvonor.carrier.data.MobileReturnSession
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.tracking.ReturnTrackingForegroundService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Re-sends a stored return command, but only when the journal holds exactly this draft
// and its recovery state asks for the original result.
internal suspend fun sendReturn(
    config: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    sessionId: String,
    custodyJournal: MobileCustodyJournal,
    journeyJournal: MobileJourneyJournal,
    api: MobileCustodyApi,
    lease: JourneyScreenLease,
    entryState: MutableState<MobileJourneyEntry?>,
    busyState: MutableState<Boolean>,
    messageState: MutableState<String?>,
    context: Context,
    trackingMessageState: MutableState<String?>,
    reportingState: MutableState<String?>,
    draft: MobileReturnCommandDraft,
): MobileReturnCommandReceipt {
    val activeAccount = currentAccount(config, scope, identity, account, sessionId, custodyJournal)
    val current = readLocal(journeyJournal, scope, sessionId)
    // singleOrNull yields null both when no attempt matches and when two attempts share this
    // commandId, so duplicates fail the require below too.
    val attempt = current?.returnAttempts?.singleOrNull { it.draft.commandId == draft.commandId }
    // Throws before any network call, so a draft edited since it was stored, or one whose recovery
    // state isn't ORIGINAL_RESULT, is never sent.
    require(
        attempt != null &&
            attempt.draft == draft &&
            journeyRequestRecovery(attempt) == JourneyRequestRecovery.ORIGINAL_RESULT,
    )
    val receipt = withContext(Dispatchers.IO) { api.executeReturn(activeAccount.token, draft) }
    // The receipt is stored before it is returned; if executeReturn throws, nothing is saved.
    saveReturnReceipt(
        journeyJournal,
        lease,
        scope,
        sessionId,
        entryState,
        busyState,
        messageState,
        context,
        trackingMessageState,
        reportingState,
        identity,
        draft,
        receipt,
    )
    return receipt
}

internal fun startGps(
    context: Context,
    identity: CustodyDraftIdentity,
    trackingMessageState: MutableState<String?>,
    session: MobileReturnSession,
) {
    // Callers must obtain fine location permission first; otherwise this throws
    // IllegalStateException.
    check(hasFinePermission(context))
    // A failed start leaves the session as is and only shows a message.
    if (!ReturnTrackingForegroundService.start(context, trackingKey(identity, session))) {
        trackingMessageState.value =
            "\ubcf5\uadc0 \uc6b4\ud589\uc740 \ubcf4\uad00\ub418\uc5b4 \uc788\uc9c0\ub9cc GPS\ub97c \uc2dc\uc791\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \ub2e4\ub978 \uc6b4\ud589\uc758 \uc885\ub8cc\uc640 \uc704\uce58 \uad8c\ud55c\uc744 \ud655\uc778\ud55c \ub4a4 \ub2e4\uc2dc \uc2dc\uc791\ud574 \uc8fc\uc138\uc694."
        return
    }
    // Clears any failure message left by an earlier attempt.
    trackingMessageState.value = null
}
