/*
 * Shows the app-update screen and sends every user action to CustodyUpdateModel, which owns the
 * update state. The screen only reads model.state and keeps two local values of its own: the
 * close-dialog flag and a settings error text. onCreate initialises CustodyUpdateAdmission, builds
 * the model through a factory and then sets the Compose content. Every resume, and every return
 * from Settings or the system installer, calls returnedToApp. The buttons lead through checking,
 * downloading, the optional unknown-sources permission, install preparation and the system
 * confirmation, each shown or enabled by the busy, downloaded and pendingInstall flags.
 */
package com.dorvonor.carrier.update

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.dorvonor.carrier.ui.CarrierTheme
import java.util.Locale

/**
 * Holds no update state itself; the model field is the single source, and UpdateScreen reads it on
 * every recomposition.
 */
class CustodyUpdateActivity : ComponentActivity() {
    /**
     * Set once in onCreate before setContent, so the composable and onResume can rely on it
     * afterwards.
     */
    private lateinit var model: CustodyUpdateModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the model is created, so whatever the model does with CustodyUpdateAdmission
        // finds it already initialised.
        CustodyUpdateAdmission.initialize(applicationContext)
        // ViewModelProvider keeps one CustodyUpdateModel per activity owner, so a configuration
        // change reuses the same model and its running work instead of calling the factory again.
        model = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The factory builds only this one model class; asking it for any other class
                // fails here instead of returning a wrong type through the unchecked cast.
                require(modelClass == CustodyUpdateModel::class.java)
                // The model gets applicationContext, not the activity, so it holds no reference to
                // a destroyed activity after a rotation.
                return CustodyUpdateModel(applicationContext) as T
            }
        })[CustodyUpdateModel::class.java]
        setContent { CarrierTheme { UpdateScreen() } }
    }

    override fun onResume() {
        super.onResume()
        // Also runs on the first resume right after onCreate. The isInitialized check means this
        // line never touches an unset lateinit field.
        if (::model.isInitialized) model.returnedToApp()
    }

    @Composable
    private fun UpdateScreen() {
        // The State object itself is kept, not just its value, because the close action below
        // needs to read the current flags at the moment it is invoked.
        val stateHolder = model.state.collectAsStateWithLifecycle()
        val state by stateHolder
        // Held as a MutableState so the close action can open the dialog by writing to it, while
        // the delegated variable below lets the dialog close itself.
        val askClose = remember { mutableStateOf(false) }
        var showCloseDialog by askClose
        // Set only when the Settings screen cannot be opened. It overrides state.message in the
        // status text until the user comes back from that screen.
        var errorMessage by remember { mutableStateOf<String?>(null) }
        val sourceLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // The user is back from Settings, so the old launch error no longer applies. The model
            // is then asked to re-evaluate, for example whether the install permission is now
            // granted.
            errorMessage = null
            model.returnedToApp()
        }
        // The result code is ignored; whatever the user did on the system install screen, the
        // model re-reads the outcome through returnedToApp.
        val installerLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { model.returnedToApp() }
        // Built again on every recomposition from the activity, the state holder and askClose.
        // Both the system back key and the close button call it as close().
        val close = CloseUpdateScreenAction(this, stateHolder, askClose)
        // Intercepts system back so that it passes through the same guard as the close button
        // instead of finishing the activity directly.
        BackHandler { close() }
        // The dialog has two modes chosen by pendingInstall. With a pending install it offers to
        // cancel and leave. Otherwise the only button just dismisses, because a download can only
        // be stopped with its own cancel button.
        if (showCloseDialog) {
            AlertDialog(
                onDismissRequest = { showCloseDialog = false },
                title = {
                    Text(
                        if (state.pendingInstall) {
                            "설치 준비를 취소할까요?"
                        } else {
                            "진행 중인 작업이 있습니다"
                        }
                    )
                },
                text = {
                    Text(
                        if (state.pendingInstall) {
                            "설치를 취소하면 기존 앱으로 돌아갑니다. 배송 기록은 지우지 않습니다."
                        } else {
                            "다운로드는 화면의 취소 버튼으로 멈출 수 있습니다. 설치 파일 확인과 준비가 끝난 뒤 화면을 닫아 주세요."
                        }
                    )
                },
                confirmButton = {
                    if (state.pendingInstall) {
                        // Cancelling here passes finish as the callback, so the activity closes
                        // only after the model has finished cancelling. The button stays disabled
                        // while the model is busy.
                        TextButton(
                            onClick = {
                                showCloseDialog = false
                                model.cancelInstall { finish() }
                            },
                            enabled = !state.busy
                        ) { Text("설치 취소") }
                    } else {
                        // Not pending means busy. Closing is refused in that case, and this button
                        // only hides the dialog.
                        TextButton(onClick = { showCloseDialog = false }) { Text("계속") }
                    }
                },
                dismissButton = {
                    if (state.pendingInstall) {
                        TextButton(onClick = { showCloseDialog = false }) { Text("계속 진행") }
                    }
                }
            )
        }
        Scaffold { contentPadding ->
            Column(
                Modifier.fillMaxSize().padding(contentPadding).padding(horizontal = 20.dp)
                    .semantics { paneTitle = "앱 업데이트" },
                Arrangement.Top,
                Alignment.Start
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 12.dp),
                    Arrangement.SpaceBetween,
                    Alignment.Top
                ) {
                    Text(
                        "앱 업데이트",
                        Modifier.weight(1f).semantics { heading() },
                        style = MaterialTheme.typography.headlineSmall
                    )
                    TextButton(onClick = { close() }) { Text("닫기") }
                }
                HorizontalDivider()
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp)
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(
                            "현재 설치된 버전",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelLarge
                        )
                        Text(
                            "0.4.2-outdoor-v19",
                            style = MaterialTheme.typography.titleLarge
                        )
                        Text(
                            "빌드 32",
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The card appears only when the model holds a result of an earlier install
                    // attempt; the text is a polite live region so screen readers announce
                    // changes.
                    state.lastInstallResult?.let { result ->
                        OutlinedCard(Modifier.fillMaxWidth()) {
                            Column(
                                Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    "최근 업데이트",
                                    Modifier.semantics { heading() },
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Text(result, Modifier.semantics { liveRegion = LiveRegionMode.Polite })
                                // Rechecking is blocked while other work runs or an install is
                                // pending, so it cannot overlap those steps.
                                if (state.canRecoverInstallResult) OutlinedButton(
                                    onClick = model::recoverInstallResult,
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                    enabled = !state.busy && !state.pendingInstall
                                ) { Text("결과 다시 확인") }
                            }
                        }
                    }
                    Surface(
                        shape = MaterialTheme.shapes.large,
                        color = MaterialTheme.colorScheme.secondaryContainer
                    ) {
                        Column(Modifier.fillMaxWidth().padding(16.dp), Arrangement.spacedBy(4.dp)) {
                            Text(
                                "현재 프로그램은 수정되지 않습니다",
                                style = MaterialTheme.typography.bodyMedium,
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                "업데이트 확인이 실패하거나 지연되어도 기존 ‘예시운송’ 앱은 그대로 둡니다.",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                    // The check button is left out entirely when the model reports the update path
                    // as unsupported. The rest of the screen still shows any stored state.
                    if (model.supported) OutlinedButton(
                        onClick = model::checkRelease,
                        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !state.busy && !state.pendingInstall
                    ) { Text("업데이트 확인") }
                    // The release card is shown only for a versionCode above 32, the build number
                    // printed above. A release with code 32 or lower leaves release null, and none
                    // of the download or install buttons in this block appear.
                    val release = state.release?.takeIf {
                        it.versionCode > 32L
                    }
                    if (release != null) {
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(16.dp), Arrangement.spacedBy(10.dp)) {
                                Text(
                                    "새 버전 ${release.version}",
                                    Modifier.semantics { heading() },
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // Converts bytes to binary megabytes with one decimal. For
                                // example, 15_728_640 / 1_048_576.0 gives "다운로드 15.0 MB".
                                // Locale.KOREA fixes the decimal separator.
                                Text(
                                    String.format(
                                        Locale.KOREA,
                                        "다운로드 %.1f MB",
                                        release.bytes / 1_048_576.0
                                    )
                                )
                                release.changes.forEach { Text("• $it") }
                                // The notice appears only when the release says it has not passed
                                // physical GPS acceptance. It does not block the download.
                                if (!release.physicalGpsAcceptance) Text(
                                    "이 버전은 실제 휴대폰의 현장 GPS 검증이 아직 완료되지 않았습니다.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                        // Exactly one button group is shown here: download before a file exists,
                        // then permission and prepare once downloaded, and nothing in this block
                        // while an install is pending (that group is further down).
                        if (!state.downloaded) {
                            val downloadEnabled = !state.busy && !state.pendingInstall
                            Button(
                                onClick = model::download,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                enabled = downloadEnabled
                            ) { Text("다운로드") }
                        } else if (!state.pendingInstall) {
                            // The Settings shortcut appears only when the model reports the
                            // permission is missing. The prepare button below stays visible
                            // anyway, and pressing it is left to the model to handle.
                            if (state.needsPermission) {
                                OutlinedButton(
                                    onClick = {
                                        try {
                                            // Opens the per-app unknown-sources page for this
                                            // package. Any exception from launching, such as a
                                            // device without that screen, is caught and turned
                                            // into errorMessage instead of crashing the screen.
                                            sourceLauncher.launch(
                                                Intent(
                                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                                    Uri.parse("package:$packageName")
                                                )
                                            )
                                        } catch (_: Exception) {
                                            errorMessage =
                                                "설정을 열지 못했습니다. Android 설정에서 이 앱의 설치 권한을 확인해 주세요."
                                        }
                                    },
                                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                    enabled = !state.busy
                                ) { Text("이 출처 설치 허용") }
                            }
                            // Prepare is not blocked by needsPermission, only by busy. After
                            // granting the permission the user presses this again, since returning
                            // from Settings does not trigger it.
                            Button(
                                onClick = model::prepareInstall,
                                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                                enabled = !state.busy
                            ) { Text("설치 확인 화면 열기") }
                        }
                    }
                    if (state.phase == CustodyUpdatePhase.DOWNLOADING) {
                        // Without a release the total falls back to 1 so the divisions below have
                        // a non-zero divisor. For example, received 5_242_880 of 10_485_760 gives
                        // progress 0.5 and 50%.
                        val total = state.release?.bytes ?: 1L
                        LinearProgressIndicator(
                            progress = { (state.received.toFloat() / total).coerceIn(0f, 1f) },
                            modifier = Modifier.fillMaxWidth()
                        )
                        Text(
                            // Keep the shown percentage within 0..100.
                            "${(state.received * 100 / total).coerceIn(0L, 100L)}% 다운로드",
                            style = MaterialTheme.typography.bodySmall
                        )
                    } else if (state.busy) {
                        // Any other busy phase gets an indeterminate bar, since only downloading
                        // has a byte count.
                        LinearProgressIndicator(Modifier.fillMaxWidth())
                    }
                    // Cancel is offered during downloading and verifying, and is always enabled
                    // even while busy, because it is the way to stop that work.
                    if (state.phase in setOf(
                            CustodyUpdatePhase.DOWNLOADING,
                            CustodyUpdatePhase.VERIFYING
                        )
                    ) {
                        TextButton(
                            onClick = model::cancelDownload,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = true
                        ) { Text("취소하고 기존 앱 유지") }
                    }
                    if (state.pendingInstall) {
                        // confirmationIntent may return null, and then the press does nothing. If
                        // the installer cannot be launched, the model is told through
                        // confirmationLaunchFailed so it can update its state.
                        if (state.canConfirm) Button(
                            onClick = {
                                model.confirmationIntent()?.let { intent ->
                                    try {
                                        installerLauncher.launch(intent)
                                    } catch (_: Exception) {
                                        model.confirmationLaunchFailed()
                                    }
                                }
                            },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            enabled = !state.busy
                        ) { Text("설치 화면 열기") }
                        // Unlike the dialog's cancel, this passes no callback, so the screen stays
                        // open after the install is cancelled.
                        OutlinedButton(
                            onClick = { model.cancelInstall() },
                            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            enabled = !state.busy
                        ) { Text("설치 취소") }
                    }
                    // A local settings error, while present, replaces the model's message in this
                    // one status line.
                    Text(
                        errorMessage ?: state.message,
                        Modifier.semantics { liveRegion = LiveRegionMode.Polite }
                    )
                    HorizontalDivider()
                    Text(
                        "알아 두세요",
                        Modifier.semantics { heading() },
                        style = MaterialTheme.typography.titleSmall
                    )
                    Text(
                        "다운로드 후에도 자동으로 설치되지 않습니다. 설치 파일의 크기·해시·패키지·서명·버전을 확인하고, Android 확인 화면에서 직접 승인해야 합니다.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Text(
                        "설치 권한을 켜고 돌아왔을 때도 설치 버튼을 다시 눌러 주세요. 설치가 끝나면 ‘이 출처 허용’을 다시 꺼도 됩니다.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(8.dp))
                }
            }
        }
    }

    companion object {
        /**
         * The close guard of the screen: while work runs or an install is pending it asks through
         * askClose instead of finishing.
         */
        internal fun closeUpdateScreen(
            activity: CustodyUpdateActivity,
            state: State<CustodyUpdateState>,
            askClose: MutableState<Boolean>,
        ) {
            // Either flag sends the request to the dialog instead; pendingInstall alone decides
            // which wording and buttons the dialog shows.
            if (state.value.busy || state.value.pendingInstall) {
                askClose.value = true
            } else {
                // Finishes only when nothing runs and no install waits, so an idle screen closes
                // without asking.
                activity.finish()
            }
        }
    }
}
