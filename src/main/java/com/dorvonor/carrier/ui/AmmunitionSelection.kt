/*
 * Loads a row's detail on the IO dispatcher into Compose state, records a message on failure, and
 * always clears selecting.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState

import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionHistoryRow
import com.dorvonor.carrier.data.AmmunitionOperationDetail
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileApiException
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun selectAmmunitionOperation(
    onUnavailable: (String) -> Unit,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    row: AmmunitionHistoryRow,
    model: AmmunitionFieldSnapshot,
    selected: MutableState<AmmunitionOperationDetail?>,
    error: MutableState<String?>,
    selecting: MutableState<String?>,
) {
    try {
        // Only a successful load replaces selected; on failure it keeps its earlier value.
        selected.value = withContext(Dispatchers.IO) {
            loadAmmunitionDetail(api, authority, account, row, model)
        }
    } catch (exception: CancellationException) {
        // Rethrown so that cancellation propagates and is not reported as a load failure.
        throw exception
    } catch (exception: Exception) {
        error.value = ammunitionFailureMessage(exception)
        // A status of 401 or 403 also calls onUnavailable with the same message; other failures
        // only set error.
        if (exception is MobileApiException && exception.status in setOf(401, 403)) {
            onUnavailable(requireNotNull(error.value))
        }
    } finally {
        // This runs on success, failure and cancellation alike.
        selecting.value = null
    }
}
