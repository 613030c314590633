/*
 * Bundles a session, its state, the queued count and next sequence.
 */
package com.dorvonor.carrier.data

data class MobileReturnSync(
    val session: MobileReturnSession,
    val state: MobileReturnState,
    val queuedCount: Int,
    val nextSequence: Long
)
