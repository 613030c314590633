/*
 * Shows a panel that checks the saved server connection for compatibility on request. On first
 * composition it reads the saved role and server settings into a target. A button press reads the
 * target again and passes it, with a fixed organization id, to ServiceCompatibilityApi on the IO
 * dispatcher. The returned status and timestamp are kept in remembered state and turned into
 * Korean title and detail text by private helpers. The flags loading and checking gate the button,
 * so a check can only start after the first read has finished and while no other check is running.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.CompatibilityRole
import com.dorvonor.carrier.data.ServiceCompatibilityApi
import com.dorvonor.carrier.data.ServiceCompatibilityPolicy
import com.dorvonor.carrier.data.ServiceCompatibilityResult
import com.dorvonor.carrier.data.ServiceCompatibilityStatus
import com.dorvonor.carrier.data.ServiceCompatibilityTarget
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun ServerCompatibilityPanel() {
    val context = LocalContext.current
    // The application context is used both as the effect key and for the preference reads, so the
    // coroutines never hold the activity.
    val appContext = context.applicationContext
    val scope = rememberCoroutineScope()
    var target by remember { mutableStateOf<ServiceCompatibilityTarget?>(null) }
    var result by remember { mutableStateOf<ServiceCompatibilityResult?>(null) }
    var checkedAt by remember { mutableStateOf<Long?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var checking by remember { mutableStateOf(false) }
    // Runs once per application context; its failure only sets error, so the button still works
    // and can retry the read.
    LaunchedEffect(appContext) {
        try {
            target = withContext(Dispatchers.IO) { readCompatibilityTarget(appContext) }
        } catch (cancelled: CancellationException) {
            // The cancellation is rethrown so that the generic Exception catch below does not turn
            // a left composition into an error message.
            throw cancelled
        } catch (_: Exception) {
            error = "저장된 연결 설정을 읽지 못했습니다. 다시 확인해 주세요."
        } finally {
            // Runs on success, failure and cancellation alike, so the button is never left
            // disabled after the first read.
            loading = false
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("서버 연결 확인", style = MaterialTheme.typography.titleMedium)
        // The target is null while the first read is running or after it failed, and then the role
        // and server lines are hidden.
        target?.let { pinned ->
            val roleLabel = if (pinned.role == CompatibilityRole.STATION) "거점 단말" else "운반자"
            Text(
                text = if (pinned.roleWasSelected) "$roleLabel 설정 기준" else "역할 미설정 · 운반자 기능 기준",
                style = MaterialTheme.typography.labelLarge,
            )
            Text(
                text = (if (pinned.usesBuildDefault) "저장된 주소 없음 · 이 설치본의 기본 서버" else "현재 역할에 저장된 서버") +
                    ": ${appConnectionLabel(pinned.serverUrl)}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "버튼을 누르면 서버가 제공하는 기능과 조직만 확인합니다. 로그인 정보·위치·배송 기록은 보내지 않습니다.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Button(
            onClick = {
                if (!checking) {
                    checking = true
                    // The previous result, time and error are cleared first, so an old result is
                    // never shown next to a new failure.
                    result = null
                    checkedAt = null
                    error = null
                    scope.launch {
                        try {
                            // Settings are read again on every press, so changes saved since the
                            // panel opened are checked and shown.
                            val pinned = withContext(Dispatchers.IO) { readCompatibilityTarget(appContext) }
                            target = pinned
                            val checked = withContext(Dispatchers.IO) {
                                ServiceCompatibilityApi().check(pinned, "org-custody-presentation-20260922")
                            }
                            // Throws if the coroutine was cancelled while the check ran, so no
                            // result is written after cancellation.
                            ensureActive()
                            result = checked
                            // The time is taken after the check returns, so it marks when the
                            // result arrived.
                            checkedAt = System.currentTimeMillis()
                        } catch (cancelled: CancellationException) {
                            throw cancelled
                        } catch (_: Exception) {
                            error = "설정을 읽거나 연결을 확인하지 못했습니다. 잠시 후 다시 확인해 주세요."
                        } finally {
                            // Resets on every exit path, so the button is enabled again and the
                            // progress note disappears.
                            checking = false
                        }
                    }
                }
            },
            enabled = !checking && !loading,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(if (checking) "서버 연결 확인 중" else "서버 연결 확인")
        }
        if (checking) {
            Text(
                "최대 8초 동안 한 번 확인합니다. 화면을 닫으면 확인을 중단합니다.",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The polite live region lets accessibility services announce the message when it appears.
        error?.let { message ->
            Text(
                message,
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = MaterialTheme.colorScheme.error,
            )
        }
        result?.let { compatibility ->
            Column(
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(compatibilityTitle(compatibility.status), style = MaterialTheme.typography.titleSmall)
                Text(compatibilityDetail(compatibility), style = MaterialTheme.typography.bodySmall)
                // The time is formatted in the fixed Asia/Seoul zone, whatever the device zone is,
                // as month, day and hour:minute:second.
                checkedAt?.let { timestamp ->
                    Text(
                        "확인 시각 ${DateTimeFormatter.ofPattern("MM월 dd일 HH:mm:ss").withZone(ZoneId.of("Asia/Seoul")).format(Instant.ofEpochMilli(timestamp))} · 한국 시간",
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Text(
                    "이 결과는 GPS 수신·계정 승인·실시간 교통정보 확인을 대신하지 않습니다. 서버 주소와 저장된 기록은 바꾸지 않았습니다.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * The three saved strings may each be null; ServiceCompatibilityPolicy.target receives them with a
 * fixed build default URL and builds the target from them.
 */
private fun readCompatibilityTarget(context: Context): ServiceCompatibilityTarget {
    val prefs = context.getSharedPreferences("tracking_connection", Context.MODE_PRIVATE)
    return ServiceCompatibilityPolicy.target(
        prefs.getString("device_role", null),
        prefs.getString("server_url", null),
        prefs.getString("station_server_url", null),
        "https://server.example",
    )
}

/**
 * This is an exhaustive when, so adding a status value stops compilation until a title is given
 * here.
 */
private fun compatibilityTitle(status: ServiceCompatibilityStatus): String = when (status) {
    ServiceCompatibilityStatus.SUPPORTED -> "필요한 서버 기능을 확인했습니다"
    ServiceCompatibilityStatus.MISSING_CAPABILITIES -> "이 앱에 필요한 기능을 모두 확인하지 못했습니다"
    ServiceCompatibilityStatus.DIFFERENT_ORGANIZATION -> "이 설치본과 다른 조직의 서버입니다"
    ServiceCompatibilityStatus.INFORMATION_UNAVAILABLE -> "이 서버는 연결 확인 정보를 제공하지 않습니다"
    ServiceCompatibilityStatus.CONNECTION_UNAVAILABLE -> "지금은 서버에 연결할 수 없습니다"
    ServiceCompatibilityStatus.INVALID_RESPONSE -> "서버 응답 형식을 확인하지 못했습니다"
    ServiceCompatibilityStatus.INVALID_ADDRESS -> "저장된 서버 주소를 확인해 주세요"
}

private fun compatibilityDetail(result: ServiceCompatibilityResult): String = when (result.status) {
    ServiceCompatibilityStatus.SUPPORTED ->
        "현재 역할에 필요한 기능과 조직이 일치합니다. API 계약 ${result.metadata?.apiContract}이며, 배포 버전이나 앱 빌드 번호를 뜻하지는 않습니다."
    // A missing or different API contract string gives the contract-mismatch text. Only a matching
    // contract lists missing capabilities. For example, ids "station.qr.v1" and "x" become the QR
    // label, then " · ", then the generic label.
    ServiceCompatibilityStatus.MISSING_CAPABILITIES -> if (result.metadata?.apiContract != "custody-2026-09-27") {
        "서버의 API 계약이 이 앱과 다릅니다. 관리자에게 앱과 서버의 지원 버전을 확인해 달라고 요청해 주세요."
    } else {
        "서버에서 지원하지 않는 기능: ${result.missingCapabilities.joinToString(" · ") { capabilityLabel(it) }}. 관리자에게 서버 지원 기능을 확인해 주세요."
    }
    ServiceCompatibilityStatus.DIFFERENT_ORGANIZATION ->
        "앱 조직 org-custody-presentation-20260922와 서버 조직 ${result.metadata?.organizationId}가 다릅니다. 관리자에게 주소를 확인해 주세요. 자동으로 변경하지 않습니다."
    ServiceCompatibilityStatus.INFORMATION_UNAVAILABLE ->
        "구버전이거나 이 조회를 지원하지 않는 서버일 수 있습니다. 배송 기능의 고장으로 단정할 수는 없습니다."
    ServiceCompatibilityStatus.CONNECTION_UNAVAILABLE ->
        "인터넷 연결과 서버 주소를 확인한 뒤 다시 시도해 주세요. 다른 주소로 자동 이동하거나 로그인 정보를 보내지 않았습니다."
    ServiceCompatibilityStatus.INVALID_RESPONSE ->
        "지원 정보가 비어 있거나 형식·크기 기준과 다릅니다. 관리자에게 서버 상태를 확인해 달라고 요청해 주세요."
    ServiceCompatibilityStatus.INVALID_ADDRESS ->
        "이 설치본에서 허용되는 서버 기본 주소가 아닙니다. 설정에서 주소를 확인해 주세요. 연결 요청은 보내지 않았습니다."
}

/**
 * Unknown capability ids all map to the same generic label, so two unknown ids appear as repeated
 * identical entries.
 */
private fun capabilityLabel(id: String): String = when (id) {
    "custody.serialized.v1" -> "물품 출고·인수"
    "custody.journey.v2" -> "편도·왕복 운행"
    "station.qr.v1" -> "거점 QR 인증"
    "custody.empty-return.v1" -> "빈손 복귀"
    "custody.return-cancel.v1" -> "미확정 복귀 요청 복구"
    "custody.return-route.v1" -> "복귀 경로 안내"
    else -> "필요 기능"
}
