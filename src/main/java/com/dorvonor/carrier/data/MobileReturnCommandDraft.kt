package com.dorvonor.carrier.data

/**
 * A return command kept with the exact request body that is sent; VERIFY and FINISH carry the
 * stored session they act on.
 */
data class MobileReturnCommandDraft(
    val context: MobileReturnContext,
    val action: MobileReturnAction,
    val sessionId: String,
    val commandId: String,
    val requestBody: String,
    val expectedSession: MobileReturnSession?,
)
