/*
 * Named handle whose close releases the wrapped lease it holds.
 */
package com.dorvonor.carrier.update

class ServiceStartReservation internal constructor(
    val id: String,
    private val lease: AutoCloseable
) : AutoCloseable {
    override fun close() {
        lease.close()
    }
}
