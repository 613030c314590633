/*
 * Fetches one page of a census's units after the given unit number and parses it against the
 * current field snapshot, which is read only once the request has returned.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.State

import com.dorvonor.carrier.data.AmmunitionCensusPage
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionCensusJson
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

/**
 * A null snapshot throws after the network call; id and afterUnit go to both the request and the
 * parser.
 */
internal suspend fun nextPage(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    id: String,
    afterUnit: Int,
    currentModel: State<AmmunitionFieldSnapshot?>
): AmmunitionCensusPage =
    MobileAmmunitionCensusJson.page(
        api.ammunitionCensus(authority, account.token, id, afterUnit),
        requireNotNull(currentModel.value),
        id,
        afterUnit
    )
