/*
 * Declaration order sets each phase's ordinal, from UNPLANNED to COMPLETED.
 */
package com.dorvonor.carrier.data

enum class MobileJourneyPhase {
    UNPLANNED,
    OUTBOUND_PENDING,
    OUTBOUND,
    RETURN_REQUIRED,
    RETURNING,
    RETURN_ARRIVED,
    COMPLETED,
}
