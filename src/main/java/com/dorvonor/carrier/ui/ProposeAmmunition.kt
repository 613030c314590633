/*
 * Sends a draft's request body to the custody API's propose call with the account's token,
 * returning the String the API gives back.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.AmmunitionDraft
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi

internal suspend fun proposeAmmunition(
    api: MobileCustodyApi,
    account: MobileAccount,
    original: AmmunitionDraft,
): String = api.ammunitionPropose(
    token = account.token,
    originalBody = original.requestBody,
)
