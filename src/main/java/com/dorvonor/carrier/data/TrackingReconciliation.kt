package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.VerifiedStationArrivalProof

/**
 * The server's checked view of a stored delivery: trip state, last sequence, station proof,
 * pending request statuses and whether GPS may resume.
 */
data class TrackingReconciliation(
    val response: TrackingApiResponse,
    val lastSequence: Long,
    val proof: VerifiedStationArrivalProof?,
    val proofStatus: String,
    val verificationStatus: String,
    val completionStatus: String,
    val events: List<ReconciledEvent>,
    val resumeAllowed: Boolean,
    val blockReason: String?,
)
