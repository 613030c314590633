/*
 * Loads the latest release on the IO dispatcher and publishes it, with a status message, into
 * Compose state. It also clears any previously downloaded APK, and the finally block always resets
 * busy, even on failure.
 */
package com.dorvonor.carrier.pilot

import androidx.compose.runtime.MutableState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun checkUpdate(
  activity: PilotUpdateActivity,
  release: MutableState<PilotRelease?>,
  apk: MutableState<File?>,
  message: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  try {
    val found = withContext(Dispatchers.IO) { latestRelease(activity) }
    release.value = found
    apk.value = null
    // 32 is the version code of this build
    message.value = if (found.code > 32L) "새 버전이 있습니다." else "최신 버전을 사용하고 있습니다."
  } catch (exception: Exception) {
    // Cancellation is rethrown so the coroutine stops instead of showing an error message.
    if (exception is CancellationException) throw exception
    message.value = exception.message ?: "버전 확인에 실패했습니다. 인터넷 연결을 확인해 주세요."
  } finally {
    busy.value = false
  }
}
