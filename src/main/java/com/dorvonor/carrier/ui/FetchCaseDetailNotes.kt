/*
 * Fetches one page of notes for a case. A null cursor asks for the first page, and any other
 * cursor continues from it. The response is parsed with the snapshot and row.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionCaseNotesPage
import com.dorvonor.carrier.data.AmmunitionCaseRow
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionCasesJson
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

/**
 * The anchor is only read here. For example, cursor null passes null to the parser, while cursor
 * "c2" with anchor 1700 passes 1700.
 */
internal fun fetchCaseDetailNotes(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    row: AmmunitionCaseRow,
    cursor: String?,
    model: AmmunitionFieldSnapshot,
    anchor: MutableState<Long>,
): AmmunitionCaseNotesPage = MobileAmmunitionCasesJson.notes(
    api.ammunitionCaseNotes(authority, account.token, row.id, cursor),
    model,
    row,
    // Only follow-up pages are read relative to the anchor.
    if (cursor == null) null else anchor.value
)
