/*
 * Runs the GPX export on the IO dispatcher and reports the outcome through a notice state. On
 * success the notice includes the number of saved points.
 */
package com.dorvonor.carrier.pilot

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportTrack(
    store: PilotStore,
    context: Context,
    uri: Uri,
    notice: MutableState<String?>
) {
    // Cancellation is rethrown so the coroutine still stops. Any other failure becomes a generic
    // retry notice.
    runCatching {
        withContext(Dispatchers.IO) {
            exportTrackFile(store, context, uri)
        }
    }.onSuccess { points ->
        notice.value = "실제 GPS 원본 ${points}건을 GPX로 저장했습니다. 위치가 포함된 파일이므로 공유에 주의해 주세요."
    }.onFailure { error ->
        if (error is CancellationException) throw error
        notice.value = "GPS 파일 저장을 완료하지 못했습니다. 다시 시도해 주세요."
    }
}
