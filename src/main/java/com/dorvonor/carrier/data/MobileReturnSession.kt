/*
 * Records a started return session whose tripId comes from the journey, so journey "j1" gives
 * "return:j1", and whose kind is fixed.
 */
package com.dorvonor.carrier.data

data class MobileReturnSession(
    val context: MobileReturnContext,
    val sessionId: String,
    val owner: MobileJourneyOwner,
    val startedAtEpochMs: Long,
    val startCommandId: String,
    val raw: String,
) {
    val tripId: String
        get() = "return:${context.plan.journeyId}"
    val kind: String
        get() = "EMPTY_RETURN"
}
