/*
 * Holds the resulting state, the accepted and duplicate event ids, server time and raw text.
 */
package com.dorvonor.carrier.data

data class MobileReturnIngest(
    val state: MobileReturnState,
    val acceptedEventIds: List<String>,
    val duplicateEventIds: List<String>,
    val serverTimeEpochMs: Long,
    val raw: String,
)
