/*
 * Holds a journey plan together with its command id and raw string.
 */
package com.dorvonor.carrier.data

data class MobileJourneyPlanReceipt(
    val commandId: String,
    val plan: MobileJourneyPlan,
    val raw: String,
)
