/*
 * Debounces QR decodes, returning a value only when the same single code appears in consecutive
 * accepted frames. generation increases on every reset, pause and resume. Callers capture it and
 * pass it to accept or fail, so results from a stale session are ignored.
 */
package com.dorvonor.carrier.domain

class QrScanStability {
    private var previous: String? = null
    private var active = true
    private var generation = 0L

    @Synchronized
    fun generation(): Long = generation

    @Synchronized
    fun reset() {
        previous = null
        generation += 1L
    }

    @Synchronized
    fun pause() {
        active = false
        reset()
    }

    @Synchronized
    fun resume() {
        active = true
        reset()
    }

    @Synchronized
    fun fail(expectedGeneration: Long) {
        if (generation == expectedGeneration) reset()
    }

    // Returns a value only once the same single code has been seen in two consecutive frames.
    @Synchronized
    fun accept(values: List<String>, expectedGeneration: Long = generation): String? {
        if (!active || expectedGeneration != generation) return null
        // Several distinct codes, a blank value or one over 4096 characters all become null, which
        // also ends the streak.
        val current = values.distinct().singleOrNull()?.takeIf { value ->
            value.isNotBlank() && value.length <= 4_096
        }
        val repeated = current == previous && current != null
        previous = current
        return current?.takeIf { repeated }
    }
}
