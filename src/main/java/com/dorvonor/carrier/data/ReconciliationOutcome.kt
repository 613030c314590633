/*
 * Holds a reconciliation result: the reconciled value, or a failure message with an optional
 * status and code.
 */
package com.dorvonor.carrier.data

sealed interface ReconciliationOutcome {
    data class Success(val value: TrackingReconciliation) : ReconciliationOutcome
    data class Failure(val message: String, val status: Int? = null, val code: String? = null) : ReconciliationOutcome
}
