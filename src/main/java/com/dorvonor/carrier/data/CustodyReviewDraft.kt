/*
 * Immutable snapshot of a custody review ready to submit: scope, purpose, review id, scanned QR
 * values and optional arrival proof.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.CustodyScanPurpose

data class CustodyReviewDraft(
    val scope: CustodyDraftScope,
    val purpose: CustodyScanPurpose,
    val reviewId: String,
    val qrValues: List<String>,
    val arrivalProofId: String?,
    val preparedAtEpochMillis: Long,
)
