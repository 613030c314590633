/*
 * Fetches a receipt for a mobile attempt and stores it in the custody journal, then hands the
 * saved snapshot to finishReceipt with the caller's UI state. The steps run in a fixed order:
 * authenticate, check the principal, optionally pause, fetch on IO, save on IO, finish.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.MobileAttempt
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun receiptFlow(
    attempt: MobileAttempt,
    authority: MutableState<MobileAuthority?>,
    journal: MobileCustodyJournal,
    server: ServerConfig,
    organizationId: String,
    deviceId: String,
    onPauseForReceipt: (TrackingRunConfig) -> Unit,
    api: MobileCustodyApi,
    onReceiptSaved: (TrackingRunConfig) -> Unit,
    memory: MobileCustodyPanelMemory,
    scans: MutableState<List<String>>,
    prepareAgain: MutableState<Boolean>,
    context: Context,
    notice: MutableState<String?>,
) {
    // authenticated returns a pair, and only its second part, the authority, is used here.
    val (_, currentAuthority) = authenticated(authority, journal, server, organizationId, deviceId)
    // require throws IllegalArgumentException when the profile is null or belongs to another
    // principal, so nothing is fetched or saved for a mismatched attempt.
    require(currentAuthority.profile?.principalId == attempt.principalId)
    // Only attempts in the "RECEIVE" phase call pauseForConfirmation before the fetch; other
    // phases go straight to fetching.
    if (attempt.phase == "RECEIVE") {
        pauseForConfirmation(server, onPauseForReceipt, attempt.scope)
    }
    val receiptJson = withContext(Dispatchers.IO) {
        fetchRawReceipt(api, currentAuthority, attempt)
    }
    val snapshot = withContext(Dispatchers.IO) {
        // Saving starts only after the fetch returns, so a failed fetch saves nothing and never
        // reaches finishReceipt.
        journal.saveReceipt(attempt, receiptJson)
    }
    finishReceipt(
        server = server,
        onReceiptSaved = onReceiptSaved,
        memory = memory,
        journal = journal,
        scans = scans,
        prepareAgain = prepareAgain,
        context = context,
        notice = notice,
        authority = authority,
        organizationId = organizationId,
        deviceId = deviceId,
        api = api,
        snapshot = snapshot,
    )
}
