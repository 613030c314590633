package com.dorvonor.carrier.data

/** Cancellation response tied to the SHA-256 of the request body. */
data class MobileReturnCancellation(
    val context: MobileReturnContext,
    val sessionId: String,
    val action: MobileReturnAction,
    val commandId: String,
    val requestBodySha256: String,
    val owner: MobileJourneyOwner,
    val cancelledAtEpochMs: Long,
    val raw: String,
)
