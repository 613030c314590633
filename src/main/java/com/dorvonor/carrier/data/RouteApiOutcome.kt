/*
 * Route API call result: the response, or an optional code, a message and a retryable flag.
 */
package com.dorvonor.carrier.data

sealed interface RouteApiOutcome {
    data class Success(val response: RouteApiResponse) : RouteApiOutcome

    data class Failure(
        val code: String?,
        val message: String,
        val retryable: Boolean
    ) : RouteApiOutcome
}
