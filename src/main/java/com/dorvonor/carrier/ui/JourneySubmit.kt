/*
 * Submits one pending journey action to the custody API and then refreshes the screen state. A
 * pending plan takes priority. It is checked against the stored journal entry, sent to the server,
 * and its receipt is saved. Otherwise the pending return command goes to sendReturn. Both paths
 * share the resolved account, the journal, the lease and the Compose state holders.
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
import com.dorvonor.carrier.data.MobileJourneyPlanDraft
import com.dorvonor.carrier.data.MobileJourneyResponse
import com.dorvonor.carrier.data.MobileReturnCommandDraft
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.domain.ServerConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun journeySubmit(
    server: ServerConfig, scope: CustodyDraftScope, identity: CustodyDraftIdentity,
    account: MobileAccount, principal: String, accounts: MobileCustodyJournal,
    journal: MobileJourneyJournal, api: MobileCustodyApi, lease: JourneyScreenLease,
    entryDelegate: MutableState<MobileJourneyEntry?>, loadedDelegate: MutableState<Boolean>,
    missingCommandDelegate: MutableState<String?>, context: Context,
    noticeDelegate: MutableState<String?>, successDelegate: MutableState<String?>,
    responseDelegate: MutableState<MobileJourneyResponse?>,
    returnReadDelegate: MutableState<MobileReturnRead?>,
    pendingPlan: MobileJourneyPlanDraft?, pendingReturn: MobileReturnCommandDraft?
) {
    // The account is resolved before either branch, and its token authorises the plan request.
    val active = currentAccount(server, scope, identity, account, principal, accounts)
    when {
        pendingPlan != null -> {
            // A missing local entry throws IllegalArgumentException before any network call.
            val entry = requireNotNull(readLocal(journal, scope, principal))
            // The plan is sent only if it still equals the stored draft and has no receipt, so an
            // already-receipted plan is rejected.
            require(entry.planDraft == pendingPlan && entry.planReceipt == null)
            // The request runs on Dispatchers.IO while this coroutine suspends until the receipt
            // arrives.
            val receipt = withContext(Dispatchers.IO) { api.planJourney(active.token, pendingPlan) }
            savePlanReceipt(
                journal, lease, scope, principal, entryDelegate, loadedDelegate,
                missingCommandDelegate, noticeDelegate, pendingPlan, receipt
            )
        }

        else -> sendReturn(
            server, scope, identity, account, principal, accounts, journal, api, lease,
            entryDelegate, loadedDelegate, missingCommandDelegate, context, noticeDelegate,
            successDelegate, requireNotNull(pendingReturn)
        )
    }
    // Runs only if the chosen branch completes without throwing.
    refresh(
        server, scope, identity, account, principal, accounts, lease, journal, entryDelegate,
        loadedDelegate, api, responseDelegate, returnReadDelegate
    )
}
