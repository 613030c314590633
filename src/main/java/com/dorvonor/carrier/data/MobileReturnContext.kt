/*
 * Ties a journey plan to a principal and an outbound command.
 */
package com.dorvonor.carrier.data

data class MobileReturnContext(
    val plan: MobileJourneyPlan,
    val principalId: String,
    val outboundReceiveCommandId: String,
) {
    /**
     * Reads through to plan on every access.
     */
    val scope: CustodyDraftScope
        get() = plan.scope
}
