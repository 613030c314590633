/*
 * Renders a card for a completed delivery's receipt record, using completedDeliveryAttention to
 * pick one attention state from the device queue count and the two tracking flags. Any attention
 * state tints the card, shows a politely announced notice and forces the receipt details open;
 * with none, a toggle button lets the caller flip expanded. The caller owns the expanded and busy
 * state and receives every action through the callbacks, and busy disables all buttons.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun CompletedDeliveryRecoveryCard(
    packs: Int,
    items: Int,
    journalId: String,
    queuedOnDevice: Int,
    selectedDeliveryTracking: Boolean,
    otherDeliveryTracking: Boolean,
    expanded: Boolean,
    busy: Boolean,
    onToggle: () -> Unit,
    onRestoreCompletion: () -> Unit,
    onCheckLocations: () -> Unit,
    receiptDetails: @Composable () -> Unit
) {
    // Throws IllegalArgumentException when queuedOnDevice is negative or both tracking flags are
    // true, because completedDeliveryAttention requires both conditions.
    val attention = completedDeliveryAttention(queuedOnDevice, selectedDeliveryTracking, otherDeliveryTracking)
    val hasAttention = attention != CompletedDeliveryAttention.NONE
    // Any attention state switches the background from surfaceVariant to secondaryContainer.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color =
            if (hasAttention) MaterialTheme.colorScheme.secondaryContainer
            else MaterialTheme.colorScheme.surfaceVariant
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                text = "인수 기록 · 소형박스 ${packs}개 / 물품 ${items}개",
                style = MaterialTheme.typography.titleSmall
            )
            if (hasAttention) {
                // The else branch can only be PENDING_LOCATIONS here, since NONE never enters this
                // block; for example, queuedOnDevice 3 with neither flag set shows the count 3.
                Text(
                    text = when (attention) {
                        CompletedDeliveryAttention.FINISH_LOCATION_SHARING ->
                            "인수는 완료됐습니다. 이 배송의 위치 공유 종료를 확인해 주세요."
                        CompletedDeliveryAttention.OTHER_DELIVERY ->
                            "다른 배송의 위치 공유가 켜져 있습니다. 해당 배송을 마친 뒤 기록을 확인해 주세요."
                        else ->
                            "이 휴대폰에 전송 확인을 기다리는 위치가 ${queuedOnDevice}건 있습니다. 이 배송의 기록부터 확인할 수 있습니다."
                    },
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // Attention forces the details open whatever expanded says, and the collapse toggle
            // below is hidden then, so the user cannot close them.
            if (expanded || hasAttention) {
                Text("인수 영수증 $journalId", style = MaterialTheme.typography.labelMedium)
                // The caller-supplied receipt content sits between the receipt id line and the
                // explanatory note.
                receiptDetails()
                Text(
                    "위치 기록 확인으로 물품이 다시 이동되지는 않습니다. 다른 배송의 기록도 그대로 보관합니다.",
                    style = MaterialTheme.typography.bodySmall
                )
                // While this delivery is still tracking, only the restore action is offered, as
                // the primary button.
                if (selectedDeliveryTracking) {
                    Button(
                        onClick = onRestoreCompletion,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy
                    ) { Text("위치 공유 종료 상태 복구") }
                } else {
                    // Both actions are disabled while another delivery is tracking, which matches
                    // the OTHER_DELIVERY notice.
                    OutlinedButton(
                        onClick = onCheckLocations,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && !otherDeliveryTracking
                    ) { Text("이 배송의 위치 기록 확인") }
                    TextButton(
                        onClick = onRestoreCompletion,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && !otherDeliveryTracking
                    ) { Text("위치 공유 종료 상태 복구") }
                }
            }
            // The toggle exists only without attention, so onToggle is never offered while details
            // are forced open.
            if (!hasAttention) {
                TextButton(
                    onClick = onToggle,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy
                ) { Text(if (expanded) "인수 기록·전송 확인 접기" else "인수 기록·전송 확인") }
            }
        }
    }
}
