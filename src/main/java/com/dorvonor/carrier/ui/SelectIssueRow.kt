/*
 * Loads a chosen row's detail on Dispatchers.IO and stores it in selected. Errors go to failed
 * along with onUnavailable and error.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState

import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.AmmunitionIssueRow
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun selectIssueRow(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    row: AmmunitionIssueRow,
    model: AmmunitionFieldSnapshot,
    selected: MutableState<AmmunitionIssueDetail?>,
    onUnavailable: (String) -> Unit,
    error: MutableState<String?>,
    selecting: MutableState<String?>
) {
    try {
        val detail = withContext(Dispatchers.IO) { loadIssueDetail(api, authority, account, row, model) }
        selected.value = detail
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: Exception) {
        failed(onUnavailable, error, cause)
    } finally {
        // This runs after success, failure and cancellation alike, so selecting never stays set to
        // row.id.
        selecting.value = null
    }
}
