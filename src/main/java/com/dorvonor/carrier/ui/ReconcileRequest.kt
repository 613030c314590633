/*
 * Sends a stored request's original request body, with the account token, to the ammunition
 * reconcile call and returns the reply string.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionRequest

suspend fun reconcileRequest(api: MobileCustodyApi, account: MobileAccount, original: StoredAmmunitionRequest): String =
    api.ammunitionReconcile(account.token, original.original.requestBody)
