/*
 * Resubmits a stored note by sending its original request body again with the account token.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionNote

/** Resubmits the original saved request body. */
internal fun resendNote(
    api: MobileCustodyApi,
    account: MobileAccount,
    record: StoredAmmunitionNote,
): String {
    // Unlike resendCensusRaw, there is no closure step; the original body is always what gets
    // sent.
    return api.ammunitionNoteSubmit(account.token, record.original.requestBody)
}
