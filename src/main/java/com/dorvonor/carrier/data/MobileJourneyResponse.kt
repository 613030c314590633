/*
 * Holds one journey state for a principal within a custody draft scope, with an optional plan,
 * origin and return progress, and return tracking off by default.
 */
package com.dorvonor.carrier.data

data class MobileJourneyResponse(
    val scope: CustodyDraftScope,
    val principalId: String,
    val plan: MobileJourneyPlan?,
    val source: MobileJourneyOrigin?,
    val phase: MobileJourneyPhase,
    val outboundReceiveCommandId: String?,
    val observedAtEpochMs: Long,
    val raw: String,
    val returnProgress: MobileJourneyReturnProgress? = null,
    val returnTrackingSupported: Boolean = false,
) {
    /**
     * Needs both conditions, so under the default returnTrackingSupported=false it stays false
     * even when the phase is RETURN_REQUIRED.
     */
    val canStartReturn: Boolean
        get() = returnTrackingSupported && phase == MobileJourneyPhase.RETURN_REQUIRED
}
