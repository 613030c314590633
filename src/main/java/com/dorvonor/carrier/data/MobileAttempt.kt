/*
 * One attempt: scope, phase, principal and request JSON, plus its optional review, confirmation,
 * receipt or rejection.
 */
package com.dorvonor.carrier.data

import org.json.JSONObject

data class MobileAttempt(
    val scope: CustodyDraftScope,
    val phase: String,
    val principalId: String,
    val request: String,
    val review: MobileReview? = null,
    val confirmation: String? = null,
    val receipt: MobileReceipt? = null,
    val rejection: String? = null
) {
    /**
     * Parsed on first access; throws then if the request lacks reviewId.
     */
    val reviewId: String by lazy { JSONObject(request).getString("reviewId") }
    /**
     * True only once confirmed and before any receipt or rejection.
     */
    val pending: Boolean get() = confirmation != null && receipt == null && rejection == null
}
