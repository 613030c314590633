/*
 * Sends a census closure's request body with the account token to the reconcile call.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.AmmunitionCensusClosure
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi

/** Submits the census closure for reconciliation. */
internal fun reconcileCensus(
    api: MobileCustodyApi,
    account: MobileAccount,
    closure: AmmunitionCensusClosure,
): String? {
    // The API's response is returned unchanged, so a null reaches the caller.
    return api.ammunitionCensusReconcile(account.token, closure.requestBody)
}
