/*
 * Hands out a numbered epoch for each start or pause request and lets only a completion carrying
 * the latest epoch move the phase forward, so a late callback from an earlier request is ignored.
 * Callers call begin then ready, or pause then paused, passing back the epoch they were given;
 * current and collecting let a callback check whether its epoch still applies.
 */
package com.dorvonor.carrier.tracking

/** Serializes return-tracking phase transitions; begin, pause and stop each advance the generation. */
class ReturnTrackingGate {
    private var generation = 0L
    private var phase = ReturnTrackingPhase.IDLE

    @Synchronized
    fun begin(): Long? {
        // Refused while preparing, tracking or pausing; null tells the caller that no new epoch
        // was issued.
        if (phase !in setOf(ReturnTrackingPhase.IDLE, ReturnTrackingPhase.PAUSED)) return null
        generation += 1
        phase = ReturnTrackingPhase.PREPARING
        return generation
    }

    @Synchronized
    fun ready(epoch: Long): Boolean {
        // Example: begin returns 1, stop moves the generation to 2, so a later ready(1) fails and
        // tracking never starts.
        if (generation != epoch || phase != ReturnTrackingPhase.PREPARING) return false
        phase = ReturnTrackingPhase.TRACKING
        return true
    }

    @Synchronized
    fun pause(): Long? {
        if (phase !in setOf(ReturnTrackingPhase.TRACKING, ReturnTrackingPhase.PAUSED)) return null
        generation += 1
        phase = ReturnTrackingPhase.PAUSING
        return generation
    }

    @Synchronized
    fun paused(epoch: Long): Boolean {
        if (generation != epoch || phase != ReturnTrackingPhase.PAUSING) return false
        phase = ReturnTrackingPhase.PAUSED
        return true
    }

    /** Advances the generation so callbacks already being delivered become stale. */
    @Synchronized
    fun stop() {
        generation += 1
        phase = ReturnTrackingPhase.IDLE
    }

    @Synchronized
    fun current(epoch: Long): Boolean = generation == epoch && phase != ReturnTrackingPhase.IDLE

    @Synchronized
    fun collecting(epoch: Long): Boolean = generation == epoch && phase == ReturnTrackingPhase.TRACKING

    @Synchronized
    fun epoch(): Long = generation

    @Synchronized
    fun phase(): ReturnTrackingPhase = phase
}
