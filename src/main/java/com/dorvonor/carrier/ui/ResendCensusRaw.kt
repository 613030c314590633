package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionCensus

/**
 * Resubmits the stored closure when one exists; if there is none or it yields no response,
 * resubmits the original census body.
 */
internal fun resendCensusRaw(
    record: StoredAmmunitionCensus,
    api: MobileCustodyApi,
    account: MobileAccount,
): String? {
    val closure = record.closure
    // When a closure exists, it is tried before the original census body.
    if (closure != null) {
        val response = api.ammunitionCensusReconcile(account.token, closure.requestBody)
        // Only a non-null response returns here; a null response falls through to the original
        // submit.
        if (response != null) return response
    }
    // Reached with no closure or a null reconcile response; this result may also be null.
    return api.ammunitionCensusSubmit(account.token, record.original.requestBody)
}
