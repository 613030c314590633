/*
 * Checks the downloaded APK against the expected release on the IO dispatcher. It then opens the
 * system installer on a FileProvider content URI for that file. Any failure except cancellation
 * becomes the message, and busy is reset in finally.
 */
package com.dorvonor.carrier.pilot

import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun installUpdate(
  activity: PilotUpdateActivity,
  apk: MutableState<File?>,
  release: PilotRelease,
  message: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  try {
    // If no APK has been downloaded, this throws, and the catch below turns that into a message.
    val file = requireNotNull(apk.value)
    withContext(Dispatchers.IO) { verifyUpdate(activity, file, release) }
    val authority = "${activity.packageName}.pilot.updates"
    val uri = FileProvider.getUriForFile(activity, authority, file)
    activity.startActivity(
      Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, "application/vnd.android.package-archive")
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
    )
    message.value = "Android 설치 화면에서 업데이트를 눌러 주세요. 취소해도 기존 앱은 유지됩니다."
  } catch (exception: Exception) {
    if (exception is CancellationException) throw exception
    message.value = exception.message ?: "설치 화면을 열지 못했습니다."
  } finally {
    busy.value = false
  }
}
