/*
 * Describes the outcome of one upload attempt: nothing was sent, a batch was accepted with pending
 * counts before and after, or the attempt failed with a message and a retry flag.
 */
package com.dorvonor.carrier.tracking

import com.dorvonor.carrier.data.TrackingApiOutcome

internal sealed interface UploadWorkResult {
    /**
     * This case records why nothing was sent.
     */
    data class NoUpload(
        val pendingBefore: Int,
        val hasCurrentSessionEvents: Boolean,
        val networkAvailable: Boolean,
    ) : UploadWorkResult

    data class Success(
        val pendingBefore: Int,
        val batch: List<String>,
        val outcome: TrackingApiOutcome.Success,
        val pendingAfter: Int,
    ) : UploadWorkResult

    data class Failure(
        val pendingBefore: Int,
        val message: String,
        val retryable: Boolean,
    ) : UploadWorkResult
}
