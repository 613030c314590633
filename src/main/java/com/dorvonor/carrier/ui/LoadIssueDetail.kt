/*
 * Fetches one issue by the row's id with the account token and parses it through
 * MobileAmmunitionIssuesJson.detail together with the model and row. It is not a suspend function,
 * and selectIssueRow calls it on Dispatchers.IO.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.AmmunitionIssueRow
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionIssuesJson
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

internal fun loadIssueDetail(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    row: AmmunitionIssueRow,
    model: AmmunitionFieldSnapshot
): AmmunitionIssueDetail = MobileAmmunitionIssuesJson.detail(
    api.ammunitionIssue(authority, account.token, row.id),
    model,
    row
)
