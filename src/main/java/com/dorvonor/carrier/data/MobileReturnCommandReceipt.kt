package com.dorvonor.carrier.data

/**
 * Server receipt for one return command; finishedAtEpochMs is set only for FINISH, proof for
 * VERIFY and FINISH.
 */
data class MobileReturnCommandReceipt(
    val action: MobileReturnAction,
    val commandId: String,
    val session: MobileReturnSession,
    val proof: MobileReturnProof?,
    val finishedAtEpochMs: Long?,
    val raw: String,
)
