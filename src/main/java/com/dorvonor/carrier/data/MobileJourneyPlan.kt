/*
 * Holds a planned journey with its owner, mode and optional origin.
 */
package com.dorvonor.carrier.data

data class MobileJourneyPlan(
    val scope: CustodyDraftScope,
    val journeyId: String,
    val mode: MobileJourneyMode,
    val owner: MobileJourneyOwner,
    val origin: MobileJourneyOrigin?,
    val plannedAtEpochMs: Long,
    val planCommandId: String,
    val raw: String,
) {
    /**
     * Constant getter, outside equals, hashCode and copy.
     */
    val version: Int get() = 1
}
