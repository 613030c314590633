/*
 * Confirms the server's authority context matches the expected organization and records it in
 * panel memory. It then refreshes the matching account's profile, journals the raw response and
 * publishes the display name to UI state.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileJournalState
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun syncCustodyAccount(
    organizationId: String,
    memory: MobileCustodyPanelMemory,
    api: MobileCustodyApi,
    state: MutableState<MobileJournalState?>,
    server: ServerConfig,
    deviceId: String,
    journal: MobileCustodyJournal,
    nameState: MutableState<String>
) {
    val authority = withContext(Dispatchers.IO) { api.context() }
    // A mismatch throws IllegalArgumentException before memory is updated.
    require(authority.organizationId == organizationId)
    memory.useAuthority(authority)
    // The last account matching server URL, authority, organization and device wins; no state or
    // no match returns after memory was already updated.
    val account = state.value?.accounts
        ?.lastOrNull { it.identity == CustodyDraftIdentity(server.baseUrl, authority.authorityId, organizationId, deviceId) }
        ?: return
    val synced = withContext(Dispatchers.IO) { api.actorRequest(authority, account.token, account.request()) }
    withContext(Dispatchers.IO) { journal.saveProfile(account, JSONObject(synced.raw)) }
    nameState.value = synced.displayName
}
