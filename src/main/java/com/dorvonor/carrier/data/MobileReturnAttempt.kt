/*
 * Holds one return command draft with its optional receipt and cancellation state.
 */
package com.dorvonor.carrier.data

/** draft와 receipt가 같은 local record 안에 있는 command journal row. */
data class MobileReturnAttempt(
    val draft: MobileReturnCommandDraft,
    val receipt: MobileReturnCommandReceipt?,
    val cancellationDraft: MobileReturnCancelDraft? = null,
    val cancellationOutcome: MobileReturnCancelOutcome? = null,
) {
    val cancellation: MobileReturnCancellation? get() = cancellationOutcome?.cancellation
    val cancelled: Boolean get() = cancellation != null
    /**
     * Example: a draft with no receipt and no cancellation is pending, while a cancelled draft
     * without a receipt is not.
     */
    val pending: Boolean
        get() = (
            cancellationDraft != null && cancellationOutcome == null ||
                receipt == null && !cancelled
            )
}
