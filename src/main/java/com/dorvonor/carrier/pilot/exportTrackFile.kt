/*
 * Writes the store's full location history as GPX to a chosen URI while holding the shared
 * PilotSync mutex. It returns the number of points written.
 */
package com.dorvonor.carrier.pilot

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.sync.withLock

suspend fun exportTrackFile(
    store: PilotStore,
    context: Context,
    uri: Uri
): Int = PilotSync.mutex.withLock {
    // Export stops with IllegalArgumentException unless the run status is COMPLETE, which includes
    // the case where there is no run.
    require(store.run()?.optString("status") == "COMPLETE")
    val points = store.fullHistory()

    val output = context.contentResolver.openOutputStream(uri)
        ?: error("파일 저장 위치를 열지 못했습니다.")

    output.bufferedWriter(Charsets.UTF_8).use { writer ->
        writer.write(pilotGpx(points))
    }

    points.size
}
