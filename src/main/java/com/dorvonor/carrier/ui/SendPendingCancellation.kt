/*
 * Turns nullable pending cancellation state into the non-null draft that sendCancellation needs.
 * The draft is unwrapped first. Every other dependency then passes through by name: server
 * settings, draft scope and identity, account, journals, API, screen lease, context and the
 * Compose state holders. How those states are read or updated is left to sendCancellation.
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
import com.dorvonor.carrier.data.MobileReturnCancelDraft
import com.dorvonor.carrier.data.MobileReturnRead
import com.dorvonor.carrier.domain.ServerConfig

/**
 * Takes a nullable draft so callers can pass pending state directly; every other argument is
 * forwarded unchanged to sendCancellation.
 */
internal suspend fun sendPendingCancellation(
    draft: MobileReturnCancelDraft?,
    server: ServerConfig,
    scope: CustodyDraftScope,
    identity: CustodyDraftIdentity,
    account: MobileAccount,
    principal: String,
    accounts: MobileCustodyJournal,
    journal: MobileJourneyJournal,
    api: MobileCustodyApi,
    lease: JourneyScreenLease,
    entry: MutableState<MobileJourneyEntry?>,
    loaded: MutableState<Boolean>,
    missingCommand: MutableState<String?>,
    context: Context,
    notice: MutableState<String?>,
    success: MutableState<String?>,
    response: MutableState<MobileJourneyResponse?>,
    returnRead: MutableState<MobileReturnRead?>,
) {
    // requireNotNull throws IllegalArgumentException when draft is null, and sendCancellation is
    // then never reached. Callers should invoke this only while a cancellation draft is pending.
    val command = requireNotNull(draft)
    // Named arguments stop the several MutableState<String?> parameters (missingCommand, notice,
    // success) from being swapped by position.
    sendCancellation(
        server = server,
        scope = scope,
        identity = identity,
        account = account,
        principal = principal,
        accounts = accounts,
        journal = journal,
        api = api,
        lease = lease,
        entry = entry,
        loaded = loaded,
        missingCommand = missingCommand,
        context = context,
        notice = notice,
        success = success,
        response = response,
        returnRead = returnRead,
        draft = command,
    )
}
