package com.dorvonor.carrier.data

/** Cancel result plus the original command receipt, if any. */
data class MobileReturnCancelOutcome(
    val status: MobileReturnCancelStatus,
    val action: MobileReturnAction,
    val commandId: String,
    val requestBodySha256: String,
    val receipt: MobileReturnCommandReceipt?,
    val cancellation: MobileReturnCancellation?,
    val raw: String,
)
