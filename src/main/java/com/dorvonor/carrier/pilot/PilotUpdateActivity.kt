/*
 * Shows an in-app update screen that asks PilotUpdater for the latest release, downloads its file
 * and hands that file to the Android installer. UpdateScreen holds all state in remembered Compose
 * state: `release` and `file` move the screen from checking, to downloading, to installing.
 * `checking` disables the buttons while a check, download or install runs. A loop refreshes the
 * `blocked` reason every 1.5 seconds, and any non-null reason also disables download and install.
 * Download progress arrives through a callback into `progress`, and `downloadJob` lets the user
 * cancel the transfer.
 */
package com.dorvonor.carrier.pilot

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.ui.CarrierTheme
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PilotUpdateActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { CarrierTheme { UpdateScreen() } }
    }

    @Composable
    private fun UpdateScreen() {
        val scope = rememberCoroutineScope()
        // These values use plain remember, not rememberSaveable, so recreating the activity resets
        // them and the check runs again.
        var release by remember { mutableStateOf<PilotRelease?>(null) }
        var file by remember { mutableStateOf<File?>(null) }
        var checking by remember { mutableStateOf(false) }
        var progress by remember { mutableLongStateOf(0L) }
        var message by remember { mutableStateOf("") }
        // Seeded once on the main thread so the first frame already shows any block reason; the
        // loop below refreshes it on the IO dispatcher.
        var blocked by remember { mutableStateOf(PilotUpdater.blocked(this)) }
        var downloadJob by remember { mutableStateOf<Job?>(null) }

        // Returns at once while anything is busy, so repeated taps never start parallel fetches.
        // Because `checking` is also set during downloads and installs, no check can start during
        // those either.
        fun check() {
            if (checking) return
            checking = true
            message = "새 버전을 확인하고 있습니다."
            scope.launch {
                runCatching { PilotUpdater.fetchRelease(this@PilotUpdateActivity) }
                    .onSuccess {
                        release = it
                        // Asking for an existing file lets a release that was downloaded earlier
                        // go straight to the install button without downloading again.
                        file = PilotUpdater.existingFile(this@PilotUpdateActivity, it)
                        // Only a code above 32 counts as newer. A code of 32 or less reports the
                        // app as current, and the release card below stays hidden.
                        message = if (it.code > 32L) "설치할 수 있는 새 버전이 있습니다." else "현재 최신 버전입니다."
                    }
                    .onFailure {
                        // The exception's own message wins. The owner-dependent hint from
                        // PilotConfig.isOwner is used only when that message is null.
                        message = it.message ?: if (PilotConfig.isOwner(this@PilotUpdateActivity)) {
                            "관리 토큰과 v2면 전환을 먼저 완료해 주세요."
                        } else {
                            "관리용 기기에서 먼저 업데이트를 배포해야 합니다."
                        }
                    }
                checking = false
            }
        }

        LaunchedEffect(Unit) { check() }
        // Runs for as long as the screen is composed: it reads `blocked` off the main thread, then
        // waits 1500 ms before reading again.
        LaunchedEffect(Unit) { while (true) { blocked = withContext(Dispatchers.IO) { PilotUpdater.blocked(this@PilotUpdateActivity) }; delay(1500) } }
        Scaffold { padding ->
            Column(
                Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text("앱 업데이트", style = MaterialTheme.typography.headlineSmall)
                    TextButton(onClick = { finish() }) { Text("닫기") }
                }
                Text("현재 버전 0.4.2-outdoor-v19", style = MaterialTheme.typography.titleMedium)
                Text("앱과 서버는 무료 시험 환경을 사용합니다. 설치는 Android 확인 화면에서 직접 승인해 주세요.")
                blocked?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                OutlinedButton(
                    onClick = { check() },
                    enabled = !checking,
                    modifier = Modifier.fillMaxWidth()
                ) { Text("최신 버전 확인") }
                val found = release
                // The details card and the action buttons appear only for a newer release, the
                // same rule that picks the message in check().
                if (found != null && found.code > 32L) {
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("새 버전 ${found.version}", style = MaterialTheme.typography.titleMedium)
                            // Divides by 1048576 to show MiB with one decimal, using Korean locale
                            // formatting; for example, 15728640 bytes shows as "15.0".
                            Text("다운로드 ${"%.1f".format(Locale.KOREA, found.bytes / 1048576.0)} MB")
                            found.changes.forEach { Text("• $it") }
                        }
                    }
                    // One flag covers both buttons: they stay disabled while a check, download or
                    // install runs, or while a block reason exists.
                    val unavailable = checking || blocked != null
                    if (file == null) {
                        Button(
                            onClick = {
                                checking = true
                                progress = 0
                                message = "다운로드 중 · 앱을 닫으면 취소됩니다."
                                downloadJob = scope.launch {
                                    runCatching { PilotUpdater.download(this@PilotUpdateActivity, found) { progress = it } }
                                        .onSuccess { file = it; message = "다운로드가 완료되었습니다. 설치를 승인해 주세요." }
                                        .onFailure { message = if (it is CancellationException) "다운로드가 취소되었습니다." else it.message ?: "다운로드에 실패했습니다." }
                                    // Clearing both values hides the progress section below and
                                    // keeps the indeterminate bar from appearing.
                                    checking = false
                                    downloadJob = null
                                }
                            },
                            enabled = !unavailable,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("업데이트 다운로드") }
                    } else {
                        Button(
                            onClick = {
                                if (!packageManager.canRequestPackageInstalls()) {
                                    message = "설정에서 이 앱의 ‘이 출처 허용’을 켠 뒤 돌아와 설치 버튼을 눌러 주세요. 설치 후 다시 끌 수 있습니다."
                                    runCatching {
                                        startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")))
                                    }.onFailure { message = "설정을 열지 못했습니다. 휴대폰 설정에서 이 앱의 설치 권한을 확인해 주세요." }
                                } else {
                                    checking = true
                                    scope.launch {
                                        // Installs the file that was kept after download or found
                                        // by check(), for the release shown in the card.
                                        runCatching { PilotUpdater.install(this@PilotUpdateActivity, file!!, found) }
                                            .onSuccess {
                                                message = "설치가 시작되었습니다. 마지막 확인 후 앱이 새 버전으로 다시 시작됩니다."
                                                // On success the activity closes right away, so the
                                                // message set just before this call is seldom seen.
                                                finish()
                                            }
                                            .onFailure { message = it.message ?: "다운로드 파일을 다시 확인해 주세요." }
                                        checking = false
                                    }
                                }
                            },
                            enabled = !unavailable,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("Android 설치 화면 열기") }
                    }
                    // A non-null `downloadJob` shows that the busy state comes from a download, so
                    // only then does the screen show the determinate bar and the cancel button.
                    if (checking && downloadJob != null) {
                        LinearProgressIndicator(progress = { progress.toFloat() / found.bytes.toFloat() }, Modifier.fillMaxWidth())
                        // Integer percent, clamped to 0–100, plus whole MiB received; for example,
                        // 5242880 of 10485760 bytes shows "50% · 5 MB".
                        Text("${(progress * 100 / found.bytes).coerceIn(0, 100)}% · ${progress / 1048576} MB 받음")
                        TextButton(onClick = { downloadJob?.cancel() }) { Text("다운로드 취소") }
                    }
                }
                // Checks and installs have no byte count, so they show an indeterminate bar
                // instead.
                if (checking && downloadJob == null) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (message.isNotBlank()) Text(message)
                HorizontalDivider()
                Text(
                    "기존 앱을 삭제하지 않고 업데이트합니다. GPS 기록과 연결 정보는 유지되며, 운행 중이거나 미전송 기록이 있으면 설치할 수 없습니다.",
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    "다운로드는 HTTPS 지정 서버만 사용합니다. 파일 크기·SHA-256·앱 ID·서명·버전을 확인하며, 자동 설치하거나 다른 앱을 설치하지 않습니다.",
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
