/*
 * Loads a case detail off the main thread and stores it in Compose state. Failures other than
 * cancellation go to failed, and the selecting marker is cleared when the load ends.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionCaseDetail
import com.dorvonor.carrier.data.AmmunitionCaseRow
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun selectCaseDetail(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    row: AmmunitionCaseRow,
    model: AmmunitionFieldSnapshot,
    selected: MutableState<AmmunitionCaseDetail?>,
    onUnavailable: (String) -> Unit,
    error: MutableState<String?>,
    selecting: MutableState<String?>,
) {
    try {
        // The value is assigned only after the fetch returns, so on failure selected keeps its
        // previous value.
        selected.value = withContext(Dispatchers.IO) { fetchCaseDetail(api, authority, account, row, model) }
    } catch (failure: CancellationException) {
        // Rethrown so coroutine cancellation propagates rather than being shown as an error.
        throw failure
    } catch (failure: Exception) {
        failed(onUnavailable, error, failure)
    } finally {
        // Runs on success, failure and cancellation, so selecting never stays set.
        selecting.value = null
    }
}
