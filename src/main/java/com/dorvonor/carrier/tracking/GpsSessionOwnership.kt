/*
 * One gate for the whole process, with owners defaulting to "RETURN".
 */
package com.dorvonor.carrier.tracking

internal object GpsSessionOwnership {
    private val gate = GpsOwnershipGate()
    val state = gate.state

    fun tryAcquire(owner: String = "RETURN"): AutoCloseable? = gate.tryAcquire(owner)
}
