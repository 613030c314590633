/*
 * Admits either any number of concurrent work holders or one exclusive install, never both, and
 * refuses both while the external blocker reports blocked. Each grant is an AutoCloseable whose
 * first close undoes it. Service-start reservations hold a work slot under a random id, capped at
 * 64. All counters are guarded by lock. The release lambdas and reserveServiceStart re-enter lock,
 * which works because JVM monitors are reentrant.
 */
package com.dorvonor.carrier.update

import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

class CustodyAdmissionGate(
    private var externalBlocked: () -> Boolean = { false }
) {
    private val lock = Any()
    private var activeWork = 0
    private var installing = false
    private val starts = LinkedHashMap<String, AutoCloseable>()

    fun setExternalBlocker(blocked: () -> Boolean) = synchronized(lock) {
        externalBlocked = blocked
    }

    // If the blocker throws, the gate counts as blocked and entry is refused.
    private fun blocked(): Boolean = try {
        externalBlocked()
    } catch (e: Exception) {
        true
    }

    fun tryEnterWork(): AutoCloseable? = synchronized(lock) {
        // The Int.MAX_VALUE cap stops the counter from overflowing.
        if (installing || blocked() || activeWork == Int.MAX_VALUE) return null
        activeWork++
        once {
            synchronized(lock) {
                check(activeWork > 0)
                activeWork--
            }
        }
    }

    fun tryAcquireInstall(): AutoCloseable? = synchronized(lock) {
        // An install needs zero work holders, so open service-start reservations also hold
        // installs off.
        if (installing || activeWork != 0 || blocked()) return null
        installing = true
        once {
            synchronized(lock) {
                check(installing)
                installing = false
            }
        }
    }

    fun reserveServiceStart(): ServiceStartReservation? = synchronized(lock) {
        if (starts.size >= 64) return null
        val work = tryEnterWork() ?: return null
        val id = UUID.randomUUID().toString()
        starts[id] = work
        // Closing the reservation and calling finishServiceStart(id) both remove the same entry;
        // whichever runs second finds nothing and does nothing.
        ServiceStartReservation(id, once { finishServiceStart(id) })
    }

    fun finishServiceStart(id: String?) {
        synchronized(lock) {
            // A null or unknown id is ignored.
            id?.let(starts::remove)?.close()
        }
    }

    // Wraps release so that closing more than once runs it only the first time.
    private fun once(release: () -> Unit): AutoCloseable {
        val completed = AtomicBoolean(false)
        return AutoCloseable { if (completed.compareAndSet(false, true)) release() }
    }
}
