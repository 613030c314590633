/*
 * Re-fetches an account's profile with the currently held authority and journals the raw response,
 * without touching any UI state.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileCustodyJournal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun refreshCustodyProfile(
    authorityState: MutableState<MobileAuthority?>,
    api: MobileCustodyApi,
    account: MobileAccount,
    journal: MobileCustodyJournal
) {
    // Throws IllegalArgumentException when no authority is held yet, so the caller must set it
    // first.
    val authority = requireNotNull(authorityState.value)
    val profile = withContext(Dispatchers.IO) { api.actorRequest(authority, account.token, account.request()) }
    withContext(Dispatchers.IO) { journal.saveProfile(account, JSONObject(profile.raw)) }
}
