/*
 * Applies a single download byte count to the shared update state.
 */
package com.dorvonor.carrier.update

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.update

internal class DownloadProgressUpdate(
    private val downloadJob: Job,
    private val model: CustodyUpdateModel,
    private val received: Long,
    private val release: CustodyRelease,
) {
    fun update() {
        // Reports arriving after the download job ended are dropped.
        if (!downloadJob.isActive) return
        model.mutableState.update {
            // Any other phase is kept as is, so a late report cannot revive a finished run.
            if (it.phase !in setOf(CustodyUpdatePhase.DOWNLOADING, CustodyUpdatePhase.VERIFYING)) return@update it
            // Equal counts, e.g. 5000 of 5000, switch to VERIFYING.
            it.copy(
                phase = if (received == release.bytes) CustodyUpdatePhase.VERIFYING else CustodyUpdatePhase.DOWNLOADING,
                received = received,
            )
        }
    }
}
