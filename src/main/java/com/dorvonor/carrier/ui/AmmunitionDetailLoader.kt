/*
 * Fetches one ammunition operation by the row's id and builds its detail from that response, the
 * field snapshot and the row.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionHistoryRow
import com.dorvonor.carrier.data.AmmunitionOperationDetail
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionHistoryJson
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

/**
 * This suspends on the network call, and the caller picks the dispatcher
 * (selectAmmunitionOperation uses Dispatchers.IO).
 */
suspend fun loadAmmunitionDetail(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    row: AmmunitionHistoryRow,
    model: AmmunitionFieldSnapshot,
): AmmunitionOperationDetail =
    MobileAmmunitionHistoryJson.detail(
        api.ammunitionOperation(authority, account.token, row.id),
        model,
        row,
    )
