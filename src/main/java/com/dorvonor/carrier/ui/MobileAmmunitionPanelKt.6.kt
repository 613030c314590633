/*
 * Renders one stored ammunition request as a card whose text, badge colour and buttons all follow
 * the request's receipt status and its optional cancellation. Every mutable piece of screen state
 * comes in as a MutableState holder owned by the caller, so this code keeps no state of its own.
 * Retry buttons pass the whole bundle of holders, plus the scope and busy flag, to
 * submitRequestWork or cancelRequestWork. The other buttons only write the request into a target
 * holder. All buttons are disabled while busy is true.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionCensus
import com.dorvonor.carrier.data.StoredAmmunitionNote
import com.dorvonor.carrier.data.StoredAmmunitionRequest
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Draws the body of the card for one stored ammunition request: its header row, status badge,
// disclosure and action buttons.
@Composable
internal fun requestCardContent(
    request: StoredAmmunitionRequest,
    scope: CoroutineScope,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    snapshot: AmmunitionFieldSnapshot?,
    readOnly: Boolean,
    type: String?,
    unit: JSONObject?,
    itemNames: Map<String, String>,
    count: Int,
    detail: JSONObject?,
    busy: MutableState<Boolean>,
    snapshotState: MutableState<AmmunitionFieldSnapshot?>,
    notes: MutableState<List<StoredAmmunitionNote>>,
    censuses: MutableState<List<StoredAmmunitionCensus>>,
    requests: MutableState<List<StoredAmmunitionRequest>>,
    issueDetail: MutableState<AmmunitionIssueDetail?>,
    rowId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>,
    reconcileTarget: MutableState<StoredAmmunitionRequest?>,
    pendingReceiptCheck: MutableState<StoredAmmunitionRequest?>,
    confirmTarget: MutableState<StoredAmmunitionRequest?>,
    confirmDialogOpen: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // type must be non-null here: the !! throws a NullPointerException during composition
            // if it is null.
            AmmunitionGlyphIcon(ammunitionActionGlyph(type!!), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            // A unit label takes precedence over the item name; getInt throws a JSONException if
            // unitNumber is missing or not an integer. Example: unitNumber 3 with count 12 gives
            // "단위 3 실사 12발"; with no unit and no itemNames entry for type, it gives "실탄 12발".
            val baseName = unit?.let { "단위 ${it.getInt("unitNumber")} 실사" } ?: (itemNames[type] ?: "실탄")
            Text("$baseName ${count}발", style = MaterialTheme.typography.titleSmall)
        }
        // status is null when the request has no receipt yet, and that case falls through to the
        // else branches below.
        val status = request.receipt?.status
        // PENDING, null and any unrecognised status all get the WAITING tone, but only PENDING
        // gets its own label; the others share the undetermined label.
        WorkspaceStatusBadge(
            label = when (status) {
                "APPROVED" -> "원장 반영 완료"
                "NOT_ACCEPTED" -> "미접수·닫힘"
                "PENDING" -> "책임자 승인 대기"
                "CANCELLED" -> "취소됨"
                else -> "결과 미확정 · 원문 보관"
            },
            tone = when (status) {
                "APPROVED" -> WorkspaceStatusTone.SUCCESS
                "NOT_ACCEPTED", "CANCELLED" -> WorkspaceStatusTone.NEUTRAL
                else -> WorkspaceStatusTone.WAITING
            },
        )
        AmmunitionDisclosure("원문·근거 보기") {
            // When detail is null the disclosure still shows but opens onto nothing.
            detail?.let { AmmunitionRequestDetails(it, request, unit) }
        }
        // This block appears only for requests that have a cancellation attached, and its message
        // follows the cancellation's own receipt, not the request's.
        request.cancellation?.let { cancel ->
            Text(
                when (cancel.receipt?.status) {
                    "CANCELLED" -> "취소 결과 확인·원문 보관됨"
                    "APPROVED" -> "이미 승인되어 취소하지 않았습니다. 승인 영수증을 보관합니다."
                    else -> "취소 결과 미확정 · 원래 취소 명령 보관됨"
                },
                style = MaterialTheme.typography.bodySmall,
            )
            // A cancellation retry is offered only while the cancellation has no receipt; once any
            // receipt arrives, the button disappears.
            if (cancel.receipt == null) {
                OutlinedButton(
                    onClick = { cancelRequestWork(request, api, authority, account, journal, config, snapshotState, notes, censuses, requests, issueDetail, rowId, siteId, lotId, notice, error, scope, busy) },
                    enabled = !busy.value,
                    shape = MaterialTheme.shapes.small,
                ) { Text("재시도") }
            }
        }
        // A null status is not in the set, so requests with no receipt land here too; only the
        // three final statuses hide these buttons.
        if (request.receipt?.status !in setOf("APPROVED", "CANCELLED", "NOT_ACCEPTED")) {
            OutlinedButton(
                onClick = { submitRequestWork(request, api, authority, account, journal, config, snapshotState, notes, censuses, requests, issueDetail, rowId, siteId, lotId, notice, error, scope, busy) },
                enabled = !busy.value,
                shape = MaterialTheme.shapes.small,
            ) { Text("원문 재시도") }
            // This click only stores the request in reconcileTarget and sends nothing itself; it
            // is offered only before any receipt exists.
            if (request.receipt == null) OutlinedButton(onClick = {
                reconcileTarget.value = request
            }, enabled = !busy.value, shape = MaterialTheme.shapes.small) { Text("내 제출 취소") }
            // Like the cancel button, this click only sets pendingReceiptCheck and is shown only
            // while there is no receipt.
            if (request.receipt == null) OutlinedButton(onClick = { pendingReceiptCheck.value = request }, enabled = !busy.value, shape = MaterialTheme.shapes.small) { Text("확인 완료") }
            if (request.receipt?.status == "PENDING" && request.cancellation == null) {
                // The && chain short-circuits, so snapshot.identity is read only after the null
                // check passes. The button is enabled only when the current snapshot's identity
                // matches the one the request was originally made with. confirmTarget is set
                // before the dialog flag so the request is already in place when the dialog opens.
                OutlinedButton(
                    onClick = { confirmTarget.value = request; confirmDialogOpen.value = true },
                    enabled = !busy.value && snapshot != null && !readOnly && snapshot.identity == request.original.identity,
                    shape = MaterialTheme.shapes.small,
                ) { Text("제출 확인") }
            }
        }
    }
}
