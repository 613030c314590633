/*
 * Result of one completion attempt: both cases carry a pending count, and a failure adds a
 * message, an optional code and whether retrying is allowed.
 */
package com.dorvonor.carrier.tracking

import com.dorvonor.carrier.data.TrackingApiOutcome

internal sealed interface CompletionWorkResult {
    data class Success(
        val pending: Int,
        val outcome: TrackingApiOutcome.Success,
    ) : CompletionWorkResult

    data class Failure(
        val pending: Int,
        val message: String,
        val code: String?,
        val retryable: Boolean,
    ) : CompletionWorkResult
}
