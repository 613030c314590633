/*
 * Result of resuming tracking. Ready carries the sequence floor and an optional arrival proof,
 * while Delivered and Blocked each carry a message.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.VerifiedStationArrivalProof

sealed interface TrackingResumeResult {
    data class Ready(
        val sequenceFloor: Long,
        val proof: VerifiedStationArrivalProof?,
    ) : TrackingResumeResult
    data class Delivered(val message: String) : TrackingResumeResult
    data class Blocked(val message: String) : TrackingResumeResult
}
