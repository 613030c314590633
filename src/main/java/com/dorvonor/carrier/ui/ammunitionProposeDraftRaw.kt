package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.AmmunitionDraft
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi

/** Sends the draft's request body to the propose route and returns the raw response. */
internal suspend fun proposeDraftRaw(api: MobileCustodyApi, account: MobileAccount, draft: AmmunitionDraft): String =
    api.ammunitionPropose(account.token, draft.requestBody)
