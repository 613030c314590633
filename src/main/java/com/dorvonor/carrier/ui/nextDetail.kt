package com.dorvonor.carrier.ui

import androidx.compose.runtime.State

import com.dorvonor.carrier.data.AmmunitionCensusDetail
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionCensusJson
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

/**
 * The snapshot is read only after the request returns, and a missing snapshot or unit number fails before parsing.
 * id and number go to both the request and the parser.
 */
internal suspend fun nextDetail(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    id: String,
    number: Int?,
    currentModel: State<AmmunitionFieldSnapshot?>
): AmmunitionCensusDetail =
    MobileAmmunitionCensusJson.detail(
        api.ammunitionCensusUnit(authority, account.token, id, requireNotNull(number)),
        requireNotNull(currentModel.value),
        id,
        requireNotNull(number)
    )
