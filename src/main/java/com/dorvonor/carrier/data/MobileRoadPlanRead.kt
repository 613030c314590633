/*
 * Result of one plan read: scope, optional plan, and observation time.
 */
package com.dorvonor.carrier.data

data class MobileRoadPlanRead(
    val scope: CustodyDraftScope,
    val plan: MobileRoadPlan?,
    val observedAtEpochMs: Long,
)
