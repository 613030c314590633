package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionNote

/** Looks up the result of a stored note by its command id. */
internal fun noteLookupResult(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    record: StoredAmmunitionNote,
): String {
    // This uses the original note's command id, which matches the body that resendNote submits.
    return api.ammunitionNoteResult(authority, account.token, record.original.commandId)
}
