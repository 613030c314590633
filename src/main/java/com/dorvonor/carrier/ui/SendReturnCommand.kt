/*
 * Sends a return command draft to the custody API with the account's token, and returns the
 * resulting receipt.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileReturnCommandDraft
import com.dorvonor.carrier.data.MobileReturnCommandReceipt

/**
 * Any exception from returnCommand reaches the caller unchanged.
 */
internal suspend fun sendReturnCommand(
    api: MobileCustodyApi,
    account: MobileAccount,
    draft: MobileReturnCommandDraft,
): MobileReturnCommandReceipt = api.returnCommand(account.token, draft)
