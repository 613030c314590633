/*
 * Lets a single owner, "RETURN" or "DELIVERY", hold GPS at a time and publishes the current
 * holder, or null, as a flow. The lock guards both the lease and the flow value, so the two always
 * change together.
 */
package com.dorvonor.carrier.tracking

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class GpsOwnershipGate {
    private val lock = Any()
    private val current = MutableStateFlow<String?>(null)
    private var lease: Any? = null

    val state: StateFlow<String?> = current.asStateFlow()

    /**
     * Returns null while another lease is held, and require throws for any other owner name.
     */
    fun tryAcquire(owner: String): AutoCloseable? {
        require(owner == "RETURN" || owner == "DELIVERY")
        var result: AutoCloseable? = null
        synchronized(lock) {
            if (lease == null) {
                // A fresh identity token, compared with ===, so closing an old handle a second
                // time cannot clear a later lease.
                val token = Any()
                lease = token
                current.value = owner
                // Releases only if this lease is still the active one.
                result = AutoCloseable {
                    synchronized(lock) {
                        if (lease === token) {
                            lease = null
                            current.value = null
                        }
                    }
                }
            }
        }
        return result
    }
}
