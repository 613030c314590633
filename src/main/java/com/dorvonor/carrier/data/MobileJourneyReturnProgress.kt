/*
 * Holds a return session's id and status, with nullable finish command id and time.
 */
package com.dorvonor.carrier.data

data class MobileJourneyReturnProgress(
    val sessionId: String,
    val status: String,
    val finishCommandId: String?,
    val finishedAtEpochMs: Long?,
)
