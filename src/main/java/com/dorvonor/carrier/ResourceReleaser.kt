/*
 * Frees a resource by choosing the release call that matches its runtime type; a type it doesn't
 * handle causes an IllegalArgumentException. Executors are shut down and then waited on until they
 * terminate.
 */
package com.dorvonor.carrier

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

internal object ResourceReleaser {
    @Suppress("DEPRECATION")
    fun releaseResource(resource: Any) {
        // Branch order matters: anything that is AutoCloseable is closed in the first branch, even
        // if it also matches a later type.
        when (resource) {
            is AutoCloseable -> resource.close()
            is ExecutorService -> shutdownAndAwait(resource)
            is TypedArray -> resource.recycle()
            is MediaMetadataRetriever -> resource.release()
            is MediaDrm -> resource.release()
            else -> throw IllegalArgumentException()
        }
    }

    // Waits until the executor terminates; an interrupt forces shutdownNow once and is restored afterwards.
    private fun shutdownAndAwait(executorService: ExecutorService) {
        // The common pool ignores shutdown and never reports itself terminated, so waiting on it
        // would never end.
        if (executorService !== ForkJoinPool.commonPool()) {
            // An executor that has already terminated is left untouched.
            var termination = executorService.isTerminated
            if (!termination) {
                executorService.shutdown()
                var interrupted = false
                while (!termination) {
                    try {
                        // Each wait is capped at one day, but a false result only repeats the
                        // loop, so the method blocks until termination.
                        termination = executorService.awaitTermination(1, TimeUnit.DAYS)
                    } catch (e: InterruptedException) {
                        // Later interrupts are swallowed, and the method keeps waiting.
                        if (!interrupted) {
                            executorService.shutdownNow()
                            interrupted = true
                        }
                    }
                }
                if (interrupted) Thread.currentThread().interrupt()
            }
        }
    }
}
