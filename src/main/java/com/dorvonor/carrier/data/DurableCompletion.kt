/*
 * Record tying an id to a proof id and a request time in epoch milliseconds.
 */
package com.dorvonor.carrier.data

data class DurableCompletion(
    val id: String,
    val proofId: String,
    val requestedAtEpochMillis: Long,
)
