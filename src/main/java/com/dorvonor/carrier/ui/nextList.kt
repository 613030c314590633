package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dorvonor.carrier.data.AmmunitionCensusList
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionCensusJson
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

/**
 * includeClosed is only read here, never written. The snapshot is read after the network call
 * finishes, so it matches the response time; a missing snapshot fails before parsing.
 */
internal suspend fun nextList(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    before: Long?,
    includeClosed: MutableState<Boolean>,
    currentModel: State<AmmunitionFieldSnapshot?>
): AmmunitionCensusList =
    MobileAmmunitionCensusJson.list(
        api.ammunitionCensuses(authority, account.token, includeClosed.value, before),
        requireNotNull(currentModel.value)
    )
