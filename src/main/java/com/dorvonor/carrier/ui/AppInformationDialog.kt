/*
 * Shows a full-screen app information pane with the version, the stored server connection, server
 * compatibility and update entry points. A LaunchedEffect reads the saved connection address off
 * the main thread into a state value that the body displays. The update button opens an update
 * activity. The legacy-records button first checks install records and the live tracking state,
 * then opens the pilot activity in legacy mode. Both buttons close the pane only after the
 * activity starts, and they report any problem through a shared error state shown near the bottom.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.pilot.PilotActivity
import com.dorvonor.carrier.pilot.PilotUpdateActivity
import com.dorvonor.carrier.tracking.ReturnTrackingPhase
import com.dorvonor.carrier.tracking.ReturnTrackingRuntime
import com.dorvonor.carrier.tracking.TrackingRuntime
import com.dorvonor.carrier.update.CustodyInstallRecords
import com.dorvonor.carrier.update.CustodyUpdateActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun AppInformationScreen(onDismiss: () -> Unit) {
    // The composition context is kept for starting activities, while the application context is
    // used for preferences and the package name.
    val context = LocalContext.current
    val appContext = context.applicationContext
    val scope = rememberCoroutineScope()
    val preview = appContext.packageName == "com.dorvonor.carrier.custodypreview"
    // These two fixed flags select every variant below: with outdoor false and pilot true, each
    // pilot branch is taken.
    val outdoor = false
    val pilot = true
    // This holds the in-progress label until the background read replaces it, so the first frame
    // never waits on disk.
    val connection = remember {
        mutableStateOf("확인 중")
    }
    val error = remember {
        mutableStateOf<String?>(null)
    }
    // Keyed on the application context, this runs once while the pane stays composed. It does the
    // preferences read on the IO dispatcher, and any exception there becomes a fixed "could not
    // read the saved address" label instead of crashing.
    LaunchedEffect(appContext) {
        connection.value = withContext(Dispatchers.IO) {
            runCatching {
                val preferences =
                    appContext.getSharedPreferences("tracking_connection", Context.MODE_PRIVATE)
                // A device whose stored role is STATION reads station_server_url. Any other role,
                // or no role at all, reads server_url.
                val station =
                    preferences.getString("device_role", null) == "STATION"
                appConnectionLabel(
                    preferences.getString(
                        if (station) "station_server_url" else "server_url",
                        null
                    )
                )
            }.getOrElse { "저장된 주소를 읽지 못했습니다" }
        }
    }
    // The paneTitle lets accessibility services announce the pane as a whole when it appears.
    Surface(
        shape = MaterialTheme.shapes.extraLarge,
        modifier = Modifier
            .fillMaxSize()
            .semantics { paneTitle = "앱 정보" }
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                Arrangement.SpaceBetween,
                Alignment.Top
            ) {
                // Weight 1 gives the title all width the close button does not need, so a long
                // title wraps instead of pushing the button off-screen.
                Text(
                    "앱 정보",
                    Modifier
                        .weight(1f)
                        .semantics { heading() },
                    style = MaterialTheme.typography.headlineSmall
                )
                TextButton(onDismiss) { Text("닫기") }
            }
            // Weight with fill false lets this column shrink to its content but never grow past
            // the space left under the header. The header therefore stays fixed while only the
            // body scrolls.
            Column(
                Modifier
                    .weight(1f, false)
                    .verticalScroll(rememberScrollState()),
                Arrangement.spacedBy(16.dp)
            ) {
                Text(
                    "현재 버전",
                    style = MaterialTheme.typography.labelLarge
                )
                Text(
                    "0.4.2-outdoor-v19",
                    style = MaterialTheme.typography.titleLarge
                )
                // With outdoor false and pilot true, the condition is false, so the line reads
                // "Build 32 · " followed by the delivery-app verification label.
                Text(
                    "빌드 32 · " +
                        if (!outdoor && !pilot) "별도 시험용 앱" else "배송 앱 검증판"
                )
                Text(
                    text = appContext.packageName,
                    style =
                    MaterialTheme.typography.bodySmall
                )
                HorizontalDivider()
                Text(
                    "저장된 연결 정보",
                    style = MaterialTheme.typography.titleMedium
                )
                Text(text = connection.value)
                // The built-in default address goes through the same formatter as the stored one,
                // so the two lines can be compared directly.
                Text(
                    "이 설치본의 기본 서버: " +
                        appConnectionLabel("https://server.example"),
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "조직: ORGANIZATION_ID",
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    text = "저장된 설정을 보여주는 화면입니다. 서버 연결 성공이나 GPS 수신을 뜻하지는 않습니다.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                HorizontalDivider()
                ServerCompatibilityPanel()
                HorizontalDivider()
                Text(
                    "업데이트 확인",
                    style = MaterialTheme.typography.titleMedium
                )
                // Branch order matters: pilot is checked before outdoor, so a build with both
                // flags set shows the in-app update text.
                Text(
                    text = when {
                        pilot ->
                            "기존 outdoor 앱을 삭제하지 않고 같은 앱 안에서 업데이트합니다."

                        outdoor ->
                            "이 배송 앱에 맞는 공개 버전만 확인합니다. 기존 야외 테스트 앱의 설치 파일과 구분합니다."

                        else ->
                            "이 시험용 앱은 공개 업데이트 대상이 아닙니다. 다른 앱의 설치 파일로 교체하지 마세요."
                    }
                )
                if (outdoor || pilot) {
                    Button(
                        {
                            // If startActivity throws, for example because no matching activity
                            // resolves, the pane stays open and shows a message. onDismiss is
                            // reached only after a successful start.
                            try {
                                context.startActivity(
                                    Intent(
                                        context,
                                        if (pilot) {
                                            PilotUpdateActivity::class.java
                                        } else {
                                            CustodyUpdateActivity::class.java
                                        }
                                    )
                                )
                                onDismiss()
                            } catch (e: Exception) {
                                error.value =
                                    "업데이트 화면을 열지 못했습니다. 앱을 다시 열고 시도해 주세요."
                            }
                        },
                        Modifier.fillMaxWidth()
                    ) {
                        // Inside the enclosing outdoor-or-pilot block this condition is always
                        // true, so the label is always the management text.
                        Text(
                            if (outdoor ||
                                pilot
                            ) {
                                "업데이트 관리"
                            } else {
                                "업데이트 안내"
                            }
                        )
                    }
                }
                if (pilot) {
                    TextButton({
                        // The coroutine belongs to the composition's scope, so it is cancelled if
                        // the pane leaves composition before the check finishes.
                        scope.launch {
                            val check =
                                CustodyInstallRecords.check(appContext)
                            // A refused check shows the message the check returned and stops
                            // there; tracking state is not consulted.
                            if (!check.allowed) {
                                error.value = check.message
                            } else {
                                // The older records open only while no delivery or return tracking is running.
                                val active =
                                    TrackingRuntime.state.value.hasTrackingActivity ||
                                        ReturnTrackingRuntime.state.value.phase in
                                        setOf(
                                            ReturnTrackingPhase.PREPARING,
                                            ReturnTrackingPhase.TRACKING,
                                            ReturnTrackingPhase.PAUSING
                                        )
                                // The runtime states are read once at tap time. Tracking that
                                // starts after the tap is not re-checked before the activity
                                // opens.
                                if (active) {
                                    error.value =
                                        "진행 중인 배송과 위치 공유를 마친 뒤 이전 기록을 열어 주세요."
                                } else {
                                    // The legacy_outdoor extra set to true is what asks the pilot
                                    // activity for the older records rather than its normal flow.
                                    context.startActivity(
                                        Intent(
                                            context,
                                            PilotActivity::class.java
                                        ).putExtra("legacy_outdoor", true)
                                    )
                                    onDismiss()
                                }
                            }
                        }
                    }) { Text("기존 outdoor 기록 보기") }
                }
                // The error stays on screen until another failure overwrites it. No path in this
                // screen resets it to null, so a later success does not clear an earlier message.
                error.value?.let {
                    Text(it)
                }
                Text(
                    text = "업데이트 화면을 열어도 자동 다운로드·설치·서버 변경은 하지 않습니다. 운행과 저장된 기록은 그대로 유지합니다.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
