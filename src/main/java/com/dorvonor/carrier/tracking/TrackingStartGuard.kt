/*
 * Gates a tracking start with a generation counter and three phases (IDLE, PREPARING, RUNNING), so
 * that work tied to an outdated generation can detect it and stop. All methods synchronize on the
 * instance.
 */
package com.dorvonor.carrier.tracking

class TrackingStartGuard {
    private var epoch = 0L
    private var phase = Phase.IDLE

    @Synchronized
    fun tryStart(): Long? {
        if (phase != Phase.IDLE) return null
        // For example, from epoch 0 the first call returns 1, and a second call before invalidate
        // returns null.
        epoch += 1L
        phase = Phase.PREPARING
        return epoch
    }

    @Synchronized
    fun markReady(generation: Long): Boolean {
        // A generation captured before invalidate fails here, because invalidate has incremented
        // epoch.
        if (generation != epoch || phase != Phase.PREPARING) return false
        phase = Phase.RUNNING
        return true
    }

    @Synchronized
    fun invalidate(): Long {
        epoch += 1L
        phase = Phase.IDLE
        return epoch
    }

    @Synchronized
    fun generation(): Long = epoch

    @Synchronized
    fun isPreparing(): Boolean = phase == Phase.PREPARING

    /**
     * This is true while preparing or running, whereas allowsTracking requires RUNNING.
     */
    @Synchronized
    fun isCurrent(generation: Long): Boolean = generation == epoch && phase != Phase.IDLE

    @Synchronized
    fun allowsTracking(generation: Long): Boolean = generation == epoch && phase == Phase.RUNNING

    private enum class Phase {
        IDLE,
        PREPARING,
        RUNNING,
    }
}
