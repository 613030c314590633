/*
 * Holds a return session with its status, last sequence, event count, optional proof and finish
 * receipt, plus update and server times in epoch milliseconds.
 */
package com.dorvonor.carrier.data

data class MobileJourneyReturnSnapshot(
    val session: MobileReturnSession,
    val status: MobileReturnStatus,
    val lastSequence: Long,
    val receivedEventCount: Long,
    val proof: MobileReturnProof?,
    val finishReceipt: MobileReturnCommandReceipt?,
    val updatedAtEpochMs: Long,
    val serverTimeEpochMs: Long,
)
