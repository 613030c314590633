/*
 * Pairs an original command draft with the request body for its cancellation.
 */
package com.dorvonor.carrier.data

data class MobileReturnCancelDraft(
    val original: MobileReturnCommandDraft,
    val requestBody: String,
)
