package com.dorvonor.carrier.data

/** A server review for a custody draft scope, with its QR values, pack and item ids. */
data class MobileReview(
    val scope: CustodyDraftScope,
    val phase: String,
    val reviewId: String,
    val reviewHash: String,
    val expiresAt: Long,
    val qrValues: List<String>,
    val packIds: List<String>,
    val itemIds: List<String>,
    val arrivalProofId: String?,
    val grantId: String,
    val principalId: String,
    val execution: String,
    val raw: String,
)
