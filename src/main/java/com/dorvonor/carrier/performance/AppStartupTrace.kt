/*
 * Marks startup milestones in the log and wraps startup phases in platform trace sections, logging
 * each phase's elapsed time. All logging is gated by a private flag fixed to false, so as written
 * only measure's trace sections take effect. Each measure call begins one section and ends it
 * once, whether the block returns or throws.
 */
package com.dorvonor.carrier.performance

import android.os.SystemClock
import android.os.Trace
import android.util.Log

/**
 * Fixed cold-start milestones plus fixed synchronous startup phases.
 * Tags and values are compile-time choices; no caller supplies private data.
 */
object AppStartupTrace {
    enum class Milestone {
        ACTIVITY_CREATE,
        CONTENT_COMMITTED,
        FIRST_PRE_DRAW,
        SETTINGS_READY,
        CUSTODY_STATE_PUBLISHED,
        CUSTODY_ERROR,
    }

    enum class Phase {
        SETTINGS_READ,
        CUSTODY_AUTHENTICATED_READ,
        CUSTODY_PUBLISH,
        RECOVERY_READ,
    }

    // Release diagnostics require an explicit local build/source edit.
    private val diagnosticsEnabled = false

    fun mark(milestone: Milestone) {
        if (!diagnosticsEnabled) return

        Log.i(
            "CarrierStartup",
            "event=${milestone.name} uptimeMs=${SystemClock.uptimeMillis()}",
        )
    }

    fun <T> measure(
        phase: Phase,
        block: () -> T,
    ): T {
        // Elapsed realtime measures the duration, while uptime is logged only as a timestamp.
        val start = SystemClock.elapsedRealtime()
        Trace.beginSection("Carrier.${phase.name}")
        val result = try {
            block()
        } catch (throwable: Throwable) {
            // The section is ended before rethrowing so that Trace begin and end calls stay
            // paired.
            Trace.endSection()
            if (diagnosticsEnabled) {
                Log.i(
                    "CarrierStartup",
                    "phase=${phase.name} elapsedMs=${SystemClock.elapsedRealtime() - start} " +
                        "completed=false uptimeMs=${SystemClock.uptimeMillis()}",
                )
            }
            // Rethrows the same throwable, so callers see the original failure.
            throw throwable
        }
        Trace.endSection()
        if (diagnosticsEnabled) {
            Log.i(
                "CarrierStartup",
                "phase=${phase.name} elapsedMs=${SystemClock.elapsedRealtime() - start} " +
                    "completed=true uptimeMs=${SystemClock.uptimeMillis()}",
            )
        }
        return result
    }
}
