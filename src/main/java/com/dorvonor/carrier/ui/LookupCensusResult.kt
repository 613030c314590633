package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionCensus

/** Looks up the result of a stored census by its command id. */
internal fun lookupCensusResult(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    record: StoredAmmunitionCensus,
): String {
    // The lookup is keyed by the original census command id, so a stored closure never changes
    // which result is fetched.
    return api.ammunitionCensusResult(authority, account.token, record.original.commandId)
}
