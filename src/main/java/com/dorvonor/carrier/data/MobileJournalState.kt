/*
 * Holds the journal's accounts, shipments and attempts together as one snapshot value.
 */
package com.dorvonor.carrier.data

data class MobileJournalState(
    val accounts: List<MobileAccount>,
    val shipments: List<MobileShipment>,
    val attempts: List<MobileAttempt>,
)
