/*
 * Picks a QrScanHint from per-frame decode counts, switching to ADJUST_DISTANCE once frames have
 * decoded nothing for hintDelayMs; missingSince marks the start of that empty streak and is
 * cleared by any decode or reset.
 */
package com.dorvonor.carrier.domain

class QrScanGuidance(
    private val hintDelayMs: Long = 2_500L,
) {
    private var missingSince: Long? = null

    init {
        require(hintDelayMs > 0L)
    }

    @Synchronized
    fun reset() {
        missingSince = null
    }

    @Synchronized
    fun observe(decodedCount: Int, elapsedMs: Long): QrScanHint {
        require(decodedCount >= 0 && elapsedMs >= 0L)
        if (decodedCount > 0) {
            missingSince = null
            return if (decodedCount == 1) QrScanHint.HOLD_STEADY else QrScanHint.ONE_CODE
        }
        // A time earlier than the streak start restarts the streak; with the default delay, empty
        // frames at 1000 and 3500 give ADJUST_DISTANCE.
        val started = missingSince?.takeIf { elapsedMs >= it } ?: elapsedMs
        missingSince = started
        return if (elapsedMs - started >= hintDelayMs) {
            QrScanHint.ADJUST_DISTANCE
        } else {
            QrScanHint.SEARCHING
        }
    }
}
