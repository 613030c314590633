/*
 * Returns a click handler for one issue row. When clicked, it marks the row's id as selecting,
 * clears any earlier error and launches selectIssueRow in the given scope. Because of the launch,
 * the click returns before the detail loads.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState

import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.AmmunitionIssueRow
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun issueRowClick(
    row: AmmunitionIssueRow,
    scope: CoroutineScope,
    selecting: MutableState<String?>,
    error: MutableState<String?>,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    model: AmmunitionFieldSnapshot,
    selected: MutableState<AmmunitionIssueDetail?>,
    onUnavailable: (String) -> Unit
): () -> Unit = {
    selecting.value = row.id
    error.value = null
    scope.launch {
        // selecting is passed on so that selectIssueRow can clear it once the load ends.
        selectIssueRow(api, authority, account, row, model, selected, onUnavailable, error, selecting)
    }
}
