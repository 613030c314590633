/*
 * Shows the road plan saved for one shipment and lets the driver re-check it. The outer composable
 * wraps the content in key(...), so a change of server, shipment scope, account identity, token or
 * principal discards all remembered state, the API client and the coroutine scope. The content
 * loads the plan once on entry through MobileCustodyApi on the IO dispatcher. It keeps the last
 * read alongside loading, error, expansion and access-denied flags, and renders distance,
 * duration, timestamps and an expandable map from that state. A 401 or 403 stops any further
 * refresh until the key changes.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.CustodyDraftScope
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileApiException
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.MobileRoadPlanRead
import com.dorvonor.carrier.data.MobileShipment
import com.dorvonor.carrier.domain.ServerConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Content of the recheck button at the bottom of the panel, split out as a RowScope composable so
 * it can sit inside the button's row.
 */
@Composable
internal fun RowScope.roadPlanRecheckLabel() {
    Text(
        "계획 경로 다시 확인"
    )
}

// Resets all panel state whenever the server, shipment scope or signed-in actor changes.
@Composable
fun MobileRoadPlanPanel(
    server: ServerConfig,
    shipment: MobileShipment,
    account: MobileAccount,
    externalBusy: Boolean,
) = key(server, shipment.scope, account.identity, account.token, account.profile?.principalId) {
    MobileRoadPlanContent(server, shipment, account, externalBusy)
}

@Composable
private fun MobileRoadPlanContent(
    server: ServerConfig,
    shipment: MobileShipment,
    account: MobileAccount,
    externalBusy: Boolean,
) {
    val scope = shipment.scope
    // The remember has no keys, so the client is rebuilt only when the enclosing key() in
    // MobileRoadPlanPanel changes, which includes any change of scope.
    val api = remember { MobileCustodyApi(server, scope.organizationId, scope.deviceId) }
    val coroutineScope = rememberCoroutineScope()
    var planRead by remember { mutableStateOf<MobileRoadPlanRead?>(null) }
    var loading by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf(false) }; var accessDenied by remember { mutableStateOf(false) }
    // Returns at once while a load is in flight, so repeated taps never overlap, and after access
    // was denied, so a rejected actor does not retry. Any error other than cancellation leaves the
    // previous planRead in place.
    suspend fun refresh() {
        if (loading || accessDenied) return
        loading = true; error = null
        try {
            // A mismatch between the account and the shipment scope, or an unapproved profile,
            // makes require throw IllegalArgumentException. That lands in the generic branch and
            // shows the retry message without calling the server.
            require(account.identity == CustodyDraftIdentity(scope.serverOrigin, scope.authorityId, scope.organizationId, scope.deviceId) && account.profile?.approved == true)
            planRead = withContext(Dispatchers.IO) { api.roadPlan(account.token, scope) }
        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that leaving composition or a key change stops the load
            // instead of turning into an error message.
            throw exception
        } catch (exception: Exception) {
            // 401/403 means the actor may no longer read this plan, so the cached plan is dropped.
            accessDenied = exception is MobileApiException && (exception.status == 401 || exception.status == 403)
            // Collapsing as well keeps the map from reopening with a later plan.
            if (accessDenied) { planRead = null; expanded = false }
            // Besides the access case, 404 and 501 get a message that this server cannot serve
            // plans; every other failure gets the connection message.
            error = when {
                accessDenied -> "경로 조회 권한을 확인해 주세요. 업무계정에서 연결 상태를 확인할 수 있습니다."
                exception is MobileApiException && (exception.status == 404 || exception.status == 501) -> "현재 서버에서 계획 경로를 조회할 수 없습니다. 서버 연결과 업데이트 상태를 확인해 주세요."
                else -> "계획 경로를 확인하지 못했습니다. 연결 상태를 확인한 뒤 다시 시도해 주세요."
            }
        } finally { loading = false }
    }
    // Runs once for each key instance, so every change of server, scope or actor triggers a fresh
    // load.
    LaunchedEffect(Unit) { refresh() }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("관제에서 정한 경로", style = MaterialTheme.typography.titleMedium)
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }) }
        val plan = planRead?.plan
        // Shown only after a successful read whose plan is null, so "no saved plan" is not
        // confused with "not loaded yet" or a failure.
        if (!loading && error == null && planRead != null && plan == null) Text("아직 저장된 계획 경로가 없습니다. 관제에서 도로 경로를 선택해 저장할 수 있습니다.", style = MaterialTheme.typography.bodySmall)
        if (plan != null) {
            // Below 1,000 m the distance is truncated to whole metres, so 999.9 gives "999m".
            // Above that it shows one decimal in km, so 12,345 gives "12.3km".
            val distance = if (plan.route.distanceMeters < 1_000) "${plan.route.distanceMeters.toInt()}m" else String.format(Locale.KOREA, "%.1fkm", plan.route.distanceMeters / 1_000)
            // Rounds seconds up to whole minutes: 61 s gives (61+59)/60 = 2, and 1 s gives 1. Zero
            // means no estimate.
            val duration = if (plan.route.durationSeconds == 0L) "이동시간 산정 없음" else "약 ${(plan.route.durationSeconds + 59) / 60}분"
            // The time zone is fixed to Asia/Seoul, so shown times match the "Korean time" label
            // whatever the device zone is.
            val format = remember { SimpleDateFormat("M월 d일 HH:mm:ss", Locale.KOREA).apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") } }
            Text("${plan.origin.label} → ${plan.destination.label}", style = MaterialTheme.typography.bodyMedium)
            Text("$distance · 계획 소요시간 $duration", style = MaterialTheme.typography.titleSmall)
            Text("${format.format(Date(plan.plannedAtEpochMs))} 저장 · 버전 ${plan.version} · 한국 시간", style = MaterialTheme.typography.bodySmall)
            // requireNotNull cannot fail here, because plan is non-null only when planRead is
            // non-null.
            Text("마지막 확인 ${format.format(Date(requireNotNull(planRead).observedAtEpochMs))}", style = MaterialTheme.typography.bodySmall)
            if (shipment.status == "BOUND") Text("출발 전에는 관제에서 계획을 바꿀 수 있습니다. 출발 전에 최신 계획을 다시 확인해 주세요.", style = MaterialTheme.typography.bodySmall)
            // When error is set, the plan shown is the one from the last successful read, so the
            // text warns that it may be stale.
            Text(if (error == null) "출발 전 도로망 기준입니다. 현재 GPS나 실시간 교통·도착 예정 시각이 아닙니다." else "현재 조회에 실패해 직전에 확인한 계획을 표시합니다. 출발 전에 다시 확인해 주세요.", style = MaterialTheme.typography.bodySmall)
            TextButton({ expanded = !expanded }, enabled = !loading) { Text(if (expanded) "계획 경로 접기" else "계획 경로 펼치기") }
            // The map is composed only while expanded.
            if (expanded) PlannedRoadMap(plan.route, plan.destination, server.baseUrl)
        }
        // Hidden after access is denied, since refresh would return at once. It is also disabled
        // while loading or while another part of the screen reports externalBusy.
        if (!accessDenied) OutlinedButton({ coroutineScope.launch { refresh() } }, Modifier.fillMaxWidth(), enabled = !loading && !externalBusy) { roadPlanRecheckLabel() }
    }
}
