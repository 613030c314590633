package com.dorvonor.carrier.data

/**
 * Cancel request for an earlier command draft, with its own request body.
 */
internal data class MobileReturnCancelDraft(
    val original: MobileReturnCommandDraft,
    val requestBody: String,
)
