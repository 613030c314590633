/*
 * Holds a snapshot of one return session: its status, latest location, sequence and event
 * counters, arrival fields, proof, finish receipt and a raw string.
 */
package com.dorvonor.carrier.data

data class MobileReturnState(
    val session: MobileReturnSession,
    val status: MobileReturnStatus,
    val latestLocation: MobileReturnLocation?,
    val lastSequence: Long,
    val receivedEventCount: Long,
    val insideSamples: Long,
    val lastQualifyingRecordedAtEpochMs: Long?,
    val distanceToOriginM: Double?,
    val arrivedAtEpochMs: Long?,
    val proof: MobileReturnProof?,
    val finishReceipt: MobileReturnCommandReceipt?,
    val updatedAtEpochMs: Long,
    val raw: String
)
