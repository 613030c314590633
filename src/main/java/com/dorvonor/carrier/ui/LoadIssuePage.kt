/*
 * Requests one page of issues for the current filters and optional cursor, then parses the
 * response with MobileAmmunitionIssuesJson.page.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState

import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueFilters
import com.dorvonor.carrier.data.AmmunitionIssuePage
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionIssuesJson
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

internal fun loadIssuePage(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    cursor: String?,
    model: AmmunitionFieldSnapshot,
    filters: MutableState<AmmunitionIssueFilters>,
    anchor: MutableState<Long>
): AmmunitionIssuePage = filters.value.let { current ->
    MobileAmmunitionIssuesJson.page(
        api.ammunitionIssues(authority, account.token, current, cursor),
        model,
        current,
        // The anchor only applies when continuing from a cursor.
        cursor?.let { anchor.value }
    )
}
