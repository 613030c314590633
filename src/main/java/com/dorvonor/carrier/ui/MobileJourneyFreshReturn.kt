/*
 * Requests a new return journey from the API, passing the account token, the original session's
 * context and the original session itself.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileReturnSession

internal suspend fun freshReturn(
    api: MobileCustodyApi,
    account: MobileAccount,
    originalSession: MobileReturnSession
) = api.returnJourney(account.token, originalSession.context, originalSession)
