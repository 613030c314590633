/*
 * Resends one pending journey command, either a plan draft or a return command draft, to the
 * custody API and records its receipt locally. It gets a fresh account and the local journal
 * entry, checks that the draft still matches what is stored, sends it on the IO dispatcher, saves
 * the receipt through the matching helper, then refreshes the screen state. A 404 with the
 * command's own not-found code becomes a notice instead of an error, and any other API failure
 * propagates.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileApiException
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileJourneyEntry
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileJourneyPlanDraft
import com.dorvonor.carrier.data.MobileJourneyResponse
import com.dorvonor.carrier.data.MobileReturnCommandDraft
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("CyclomaticComplexMethod")
internal suspend fun submitPendingCommand(
    pendingPlan: MobileJourneyPlanDraft?,
    pendingReturn: MobileReturnCommandDraft?,
    originalId: String,
    missingCommand: MutableState<String?>,
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String,
    accounts: MobileCustodyJournal,
    journal: MobileJourneyJournal,
    api: MobileCustodyApi,
    lease: JourneyScreenLease,
    entryState: MutableState<MobileJourneyEntry?>,
    loadedState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
    context: Context,
    successState: MutableState<String?>,
    responseState: MutableState<MobileJourneyResponse?>,
    returnReadState: MutableState<MobileReturnRead?>,
) {
    // Clears any earlier missing-command marker, so that only a new not-found result sets it
    // again.
    missingCommand.value = null
    val fresh =
        currentAccount(server, scope, identity, account, principal, accounts)
    // Throws if the journal holds no local entry for this scope and principal.
    val current = requireNotNull(readLocal(journal, scope, principal))
    try {
        // A pending plan takes priority, and the return draft is used only when no plan is given.
        if (pendingPlan != null) {
            // Refuses to send if the stored plan draft has changed or a plan receipt already
            // exists.
            require(current.planDraft == pendingPlan && current.planReceipt == null)
            val receipt = withContext(Dispatchers.IO) {
                sendJourneyPlan(api, fresh, pendingPlan)
            }
            savePlanReceipt(
                journal,
                lease,
                scope,
                principal,
                entryState,
                loadedState,
                missingCommand,
                noticeState,
                pendingPlan,
                receipt,
            )
        } else {
            // With no plan given, a return draft must be present or this throws.
            val pending = requireNotNull(pendingReturn)
            // Only resend when an attempt for this draft can still recover its original result.
            require(
                current.returnAttempts.any { attempt ->
                    attempt.draft == pending &&
                        journeyRequestRecovery(attempt) == JourneyRequestRecovery.ORIGINAL_RESULT
                }
            )
            val receipt = withContext(Dispatchers.IO) {
                sendReturnCommand(api, fresh, pending)
            }
            saveReturnReceipt(
                journal,
                lease,
                scope,
                principal,
                entryState,
                loadedState,
                missingCommand,
                context,
                noticeState,
                successState,
                identity,
                pending,
                receipt,
            )
        }
        // Refresh runs only after a receipt was saved, because any exception thrown above skips
        // it.
        refresh(
            config = server,
            scope = scope,
            identity = identity,
            account = account,
            principal = principal,
            custodyJournal = accounts,
            lease = lease,
            journey = journal,
            entryState = entryState,
            loading = loadedState,
            api = api,
            responseState = responseState,
            readState = returnReadState,
        )
    } catch (failure: MobileApiException) {
        // Each command kind has its own not-found code; for example, a pending plan expects
        // "JOURNEY_COMMAND_NOT_FOUND".
        val expectedCode =
            if (pendingPlan != null) "JOURNEY_COMMAND_NOT_FOUND" else "RETURN_COMMAND_NOT_FOUND"
        // Any other status or code, including a 404 carrying the other kind's code, is rethrown
        // unchanged. Failed require checks are not MobileApiException and are not caught here.
        if (failure.status != 404 || failure.code != expectedCode) throw failure
        // Records which request went missing so that the user can resend it or clear it.
        missingCommand.value = originalId
        noticeState.value =
            "서버에서 원래 요청의 실행 결과를 찾지 못했습니다. " +
                "같은 요청을 다시 보내거나, 실행되지 않은 요청인지 확인해 정리할 수 있습니다."
    }
}
