/*
 * Pairs a command id and request body with mode, scope and nullable source.
 */
package com.dorvonor.carrier.data

data class MobileJourneyPlanDraft(
    val scope: CustodyDraftScope,
    val principalId: String,
    val mode: MobileJourneyMode,
    val commandId: String,
    val source: MobileJourneyOrigin?,
    val requestBody: String,
)
