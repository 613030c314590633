/*
 * Fetches one page of the case list for the current filters. It uses the same null-cursor and
 * anchor rule as the notes fetch.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionCaseFilters
import com.dorvonor.carrier.data.AmmunitionCasePage
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionCasesJson
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

/**
 * Both MutableState arguments are only read. filters.value goes to the API request and to the
 * parser, so the parsed page is tied to the filters it was fetched with.
 */
internal fun fetchCasePage(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    cursor: String?,
    model: AmmunitionFieldSnapshot,
    filters: MutableState<AmmunitionCaseFilters>,
    anchor: MutableState<Long>,
): AmmunitionCasePage = MobileAmmunitionCasesJson.page(
    api.ammunitionCases(authority, account.token, filters.value, cursor),
    model,
    filters.value,
    // Only follow-up pages are read relative to the anchor.
    if (cursor == null) null else anchor.value
)
