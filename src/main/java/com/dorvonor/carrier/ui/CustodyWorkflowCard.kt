/*
 * Composable pieces for a custody shipment screen. They draw a tappable summary card for a
 * shipment, a panel that marks the current stage of a four-stage workflow, workspace selection
 * chips and a dialog that explains the roles. Each one reads only its parameters and the Material
 * theme. User actions leave through callbacks, so the caller owns the shipment being opened, the
 * workspace selection and whether the dialog is visible.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.CustodyDraftScope

/**
 * The stored flag changes three things: the badge colors, the badge prefix and the call-to-action
 * line. When enabled is false, OutlinedCard ignores taps, so onOpen does not fire.
 */
@Composable
fun CustodyShipmentCard(
    scope: CustodyDraftScope,
    status: String,
    stored: Boolean,
    enabled: Boolean,
    onOpen: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    OutlinedCard(
        onClick = onOpen,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            modifier = Modifier.padding(18.dp),
        ) {
            Surface(
                shape = MaterialTheme.shapes.small,
                color = if (stored) colors.surfaceVariant else colors.secondaryContainer,
                contentColor = if (stored) colors.onSurfaceVariant else colors.onSecondaryContainer,
            ) {
                Text(
                    if (stored) "보관 당시 · ${custodyStatusLabel(status)}" else custodyStatusLabel(status),
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp))
            }
            Text(scope.destination.label, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(scope.cargo.description, style = MaterialTheme.typography.bodyMedium, color = colors.onSurfaceVariant)
            HorizontalDivider(color = colors.outlineVariant)
            Text(
                if (stored) "보관 기록 열기 →" else "현재 배송 확인 →",
                style = MaterialTheme.typography.labelLarge,
                color = colors.primary,
            )
            Text(
                "배송 참조 · ${scope.shipmentId.takeLast(8)}",
                style = MaterialTheme.typography.labelSmall,
                color = colors.onSurfaceVariant,
            )
        }
    }
}
@Composable
fun CustodyWorkflowCard(destination: String, cargo: String, step: CustodyNextStep) {
    val colors = MaterialTheme.colorScheme
    Surface(
        shape = MaterialTheme.shapes.large,
        color = if (step.permanently) colors.errorContainer else colors.surfaceVariant,
        contentColor = if (step.permanently) colors.onErrorContainer else colors.onSurface,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.padding(16.dp),
        ) {
            Text("이번 배송 · $destination", style = MaterialTheme.typography.labelLarge)
            Text(step.headline, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Text(cargo, style = MaterialTheme.typography.bodyMedium)
            Text(step.detail, style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                // The four stage labels are fixed, and their index is compared with
                // step.activeStep. For example, activeStep = 2 highlights "3 인수" and adds the
                // marker under it. A value outside 0..3 highlights no stage.
                listOf("출고", "운반", "인수", "기록").forEachIndexed { index, label ->
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
                        HorizontalDivider(
                            thickness = 3.dp,
                            color = if (index == step.activeStep) colors.primary else colors.outlineVariant,
                        )
                        // The index is shifted by one so the stages are numbered from 1 for
                        // display.
                        Text("${index + 1} $label", style = MaterialTheme.typography.labelSmall)
                        if (index == step.activeStep) Text("현재", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
            // This note is always shown, whatever the step value.
            Text("보관된 배송 상태 기준 · 실시간 상태는 아래 버튼으로 확인", style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
fun CustodyWorkspaceNavigation(
    selected: CustodyWorkspace,
    enabled: Boolean,
    onSelect: (CustodyWorkspace) -> Unit,
) {
    // The font scale is read from the current density, and 1.3 or more counts as large. A scale of
    // exactly 1.3 therefore stacks the chips.
    val largeFont = LocalDensity.current.fontScale >= 1.3f
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // Large fonts or narrow widths stack the chips vertically instead of sharing one row.
        val stacked = largeFont || maxWidth < 300.dp
        // Both layouts share this lambda, so the chips are identical and differ only in the
        // modifier the layout passes in.
        val item: @Composable (CustodyWorkspace, Modifier) -> Unit = { workspace, modifier ->
            WorkspaceSelectionChip(
                label = workspace.label,
                selected = selected == workspace,
                enabled = enabled,
                modifier = modifier,
                onClick = { onSelect(workspace) },
            )
        }
        if (stacked) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxWidth()) {
                // When stacked, every chip takes the full width, in the declaration order of the
                // enum entries.
                CustodyWorkspace.entries.forEach { workspace -> item(workspace, Modifier.fillMaxWidth()) }
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // weight(1f) gives each entry an equal share of the row width, after the 6 dp gaps
                // are taken out.
                CustodyWorkspace.entries.forEach { workspace -> item(workspace, Modifier.weight(1f)) }
            }
        }
    }
}

@Composable
fun CustodyRoleGuide(onDismiss: () -> Unit) {
    // A dismiss request and the confirm button both call onDismiss, so the caller must hide the
    // dialog in that callback or it stays open.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("확인") } },
        title = { Text("적재자와 운반 담당자") },
        text = {
            Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("적재자는 물품을 싣고 잠그며 보관 서명과 출발을 담당합니다.")
                Text("운반 담당자는 서명 후 넘겨받아 직접 운반하고 목적지 정보 확인 뒤 도착·인수 서명을 등록합니다.")
                Text("수신자 서명과 JWT는 백그라운드 추적의 권한 근거이므로 운반 중에는 하나의 기기에 함께 보관됩니다.")
            }
        },
    )
}
