/*
 * Fetches one page of ammunition history for the given filters and cursor, then builds the page
 * from it with the same filters and snapshot.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState

import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionHistoryFilters
import com.dorvonor.carrier.data.AmmunitionHistoryPage
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionHistoryJson
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

/**
 * The anchor is passed on only when a cursor is present. On a first-page load the cursor is null,
 * so an anchor of 42 reaches page() as null.
 */
suspend fun loadAmmunitionHistoryPage(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    cursor: String?,
    model: AmmunitionFieldSnapshot,
    filters: AmmunitionHistoryFilters,
    anchor: Long?,
): AmmunitionHistoryPage =
    MobileAmmunitionHistoryJson.page(
        api.ammunitionHistory(authority, account.token, filters, cursor),
        model,
        filters,
        anchor.takeIf { cursor != null },
    )
