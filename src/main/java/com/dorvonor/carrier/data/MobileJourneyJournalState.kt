/*
 * Holds a journey journal as one immutable list of entries.
 */
package com.dorvonor.carrier.data

data class MobileJourneyJournalState(
    val entries: List<MobileJourneyEntry>,
)
