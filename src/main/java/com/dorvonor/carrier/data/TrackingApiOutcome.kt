/*
 * Result of a tracking API call: a parsed response, or a failure with message, retry flag and
 * optional codes.
 */
package com.dorvonor.carrier.data

sealed interface TrackingApiOutcome {
    data class Success(val response: TrackingApiResponse) : TrackingApiOutcome
    data class Failure(
        val message: String,
        val retryable: Boolean,
        val code: String? = null,
        val statusCode: Int? = null,
    ) : TrackingApiOutcome
}
