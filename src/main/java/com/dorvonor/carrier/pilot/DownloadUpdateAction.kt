/*
 * Downloads the release on the IO dispatcher, pushing byte counts into progress on the main
 * thread, then stores the file and a success message in Compose state. Cancellation sets its own
 * message and is rethrown, while other failures show their message.
 */
package com.dorvonor.carrier.pilot

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

suspend fun downloadUpdate(
    activity: PilotUpdateActivity,
    release: PilotRelease,
    progress: MutableLongState,
    apk: MutableState<File?>,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
    downloadJob: MutableState<Job?>,
) {
    try {
        val file = withContext(Dispatchers.IO) {
            PilotUpdater.download(activity, release) { count ->
                // Progress updates are applied on the main thread
                withContext(Dispatchers.Main) {
                    progress.longValue = count
                }
            }
        }
        apk.value = file
        message.value = "다운로드 완료 · 파일 무결성과 앱 서명 확인 완료"
    } catch (error: CancellationException) {
        message.value = "다운로드를 취소했습니다. 기존 앱과 기록은 그대로입니다."
        // Rethrown so the coroutine still ends as cancelled; this catch must stay above the
        // general Exception one, which would otherwise swallow cancellation.
        throw error
    } catch (error: Exception) {
        message.value = error.message
            ?: "다운로드하지 못했습니다. 다시 시도해 주세요."
    } finally {
        // Runs after success, failure or cancellation, so the busy flag and job handle are always
        // reset.
        busy.value = false
        downloadJob.value = null
    }
}
