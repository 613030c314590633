/*
 * Sends the draft's prebuilt request body with the account token and returns the API response as
 * an unparsed string.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.AmmunitionCensusDraft
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi

internal fun submitCensusRaw(api: MobileCustodyApi, account: MobileAccount, original: AmmunitionCensusDraft): String = api.ammunitionCensusSubmit(account.token, original.requestBody)
