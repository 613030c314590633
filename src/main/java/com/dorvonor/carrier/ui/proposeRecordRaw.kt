package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionRequest

/** Proposes again with the stored record's original request body and returns the raw response. */
internal suspend fun proposeRecordRaw(
    api: MobileCustodyApi,
    account: MobileAccount,
    record: StoredAmmunitionRequest,
): String = api.ammunitionPropose(account.token, record.original.requestBody)
