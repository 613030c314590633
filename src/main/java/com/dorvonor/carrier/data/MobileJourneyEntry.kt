/*
 * Groups a principal's journey data for one draft scope, from plan draft and receipt to return
 * session, snapshot and attempts, and derives pending and finish status from them.
 */
package com.dorvonor.carrier.data

data class MobileJourneyEntry(
    val scope: CustodyDraftScope,
    val principalId: String,
    val plan: MobileJourneyPlan? = null,
    val planDraft: MobileJourneyPlanDraft? = null,
    val planReceipt: MobileJourneyPlanReceipt? = null,
    val journeyResponse: MobileJourneyResponse? = null,
    val returnSession: MobileReturnSession? = null,
    val returnSnapshot: MobileJourneyReturnSnapshot? = null,
    val returnAttempts: List<MobileReturnAttempt> = emptyList(),
) {
    /** True while a plan draft awaits its receipt or any return attempt is still pending. */
    val pending: Boolean
        get() = (planDraft != null && planReceipt == null) || returnAttempts.any { it.pending }

    /**
     * Prefers the receipt of the latest attempt whose action is FINISH, and falls back to the
     * snapshot's receipt only when no attempt has one.
     */
    val finishReceipt: MobileReturnCommandReceipt?
        get() =
            returnAttempts
                .lastOrNull { it.receipt?.action == MobileReturnAction.FINISH }
                ?.receipt
                ?: returnSnapshot?.finishReceipt
}
