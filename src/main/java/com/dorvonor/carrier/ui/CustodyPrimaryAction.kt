/*
 * Draws the one main control for the current custody step. The `action` value picks which buttons
 * and texts appear, and each button calls one of the caller's callbacks. The composable holds no
 * state: counts, phase and arrival flags all come from the caller, which must recompose with new
 * values to change what is shown. Every button obeys `enabled`, and the arrival button also needs
 * `arrivalAvailable`.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Exactly one `when` branch renders per call, so callbacks for other actions are simply ignored.
 * Count parameters matter only to the scan and confirm branches.
 */
@Composable
fun CustodyPrimaryAction(
    action: CustodyWorkAction,
    enabled: Boolean,
    phase: String,
    scanCount: Int,
    packCount: Int?,
    itemCount: Int?,
    arrivalAvailable: Boolean,
    arrivalPending: Boolean,
    arrivalMessage: String?,
    onRefresh: () -> Unit,
    onRecover: () -> Unit,
    onAccess: () -> Unit,
    onArrival: () -> Unit,
    onRetryArrival: () -> Unit,
    onScan: () -> Unit,
    onReview: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Every button in every branch uses this shared modifier, so all buttons are full-width and at
    // least 52dp tall.
    val buttonModifier = Modifier
        .fillMaxWidth()
        .heightIn(min = 52.dp)
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when (action) {
            CustodyWorkAction.REFRESH -> Button(onClick = onRefresh, enabled = enabled, modifier = buttonModifier, content = refreshStatusLabel)
            // Both recovery actions call the same `onRecover`, and only the label tells them
            // apart.
            CustodyWorkAction.RECOVER_CONFIRMATION,
            CustodyWorkAction.RECOVER_REVIEW -> Button(onClick = onRecover, enabled = enabled, modifier = buttonModifier) {
                Text(
                    if (action == CustodyWorkAction.RECOVER_CONFIRMATION) {
                        "원래 확정 결과 확인"
                    } else {
                        "원래 검토 결과 복구"
                    },
                )
            }
            CustodyWorkAction.REQUEST_ACCESS -> Button(onClick = onAccess, enabled = enabled, modifier = buttonModifier, content = accountPermissionLabel)
            CustodyWorkAction.ARRIVAL -> {
                // The pending flag switches the label and the callback together, so the "previous
                // result" label always goes with `onRetryArrival`. The button stays disabled until
                // both `enabled` and `arrivalAvailable` are true.
                Button(
                    onClick = if (arrivalPending) onRetryArrival else onArrival,
                    enabled = enabled && arrivalAvailable,
                    modifier = buttonModifier,
                ) {
                    Text(
                        if (arrivalPending) {
                            "이전 도착 인증 결과 확인"
                        } else {
                            "거점 QR로 도착 인증"
                        },
                    )
                }
                // The hint explains why the button is disabled. It shows whenever arrival is
                // unavailable, whatever `enabled` is.
                if (!arrivalAvailable) {
                    Text(
                        text = "이 배송의 위치 공유를 시작한 뒤 도착지에서 QR을 촬영하세요.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // A non-null message is shown under the button as given, and it can appear next to
                // the hint above.
                if (arrivalMessage != null) {
                    Text(
                        text = arrivalMessage,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            CustodyWorkAction.SCAN_PACKS -> {
                Text(
                    text = "촬영한 소형박스 ${scanCount}개",
                    style = MaterialTheme.typography.titleMedium,
                )
                // With no scans there is only the scan button. With, for example, scanCount 3, the
                // filled button becomes review, labelled with 3, and scanning moves to an outlined
                // secondary button.
                if (scanCount == 0) {
                    Button(onClick = onScan, enabled = enabled, modifier = buttonModifier, content = smallBoxLabelPrint)
                } else {
                    Button(onClick = onReview, enabled = enabled, modifier = buttonModifier) {
                        Text("촬영한 ${scanCount}개 상자 검토")
                    }
                    OutlinedButton(onClick = onScan, enabled = enabled, modifier = buttonModifier, content = addSmallBoxPrint)
                }
                Text(
                    text = "검토만으로 재고가 바뀌지는 않습니다. 촬영 목록은 검토를 요청하기 전까지 앱 종료 시 사라집니다.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            CustodyWorkAction.CONFIRM -> {
                // A null count shows as 0, so packCount null and itemCount 5 displays as 0 boxes
                // and 5 items.
                Text(
                    text = "소형박스 ${packCount ?: 0}개 · 내용물 ${itemCount ?: 0}개",
                    style = MaterialTheme.typography.titleMedium,
                )
                Button(onClick = onConfirm, enabled = enabled, modifier = buttonModifier) {
                    // The phase must equal "LOAD" exactly to get the release label. Any other
                    // string, such as "load", gets the delivery-complete label.
                    Text(
                        if (phase == "LOAD") {
                            "실물 확인 후 출고 확정"
                        } else {
                            "실물 인수 확인 후 배달 완료"
                        },
                    )
                }
                Text(
                    text = "상자와 수량이 맞는지 확인해 주세요. 확정하면 서버 재고에 반영됩니다.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The finished state shows text only, with no button, so no callback can be fired from
            // here.
            CustodyWorkAction.COMPLETE -> Text(
                text = "인수 완료 · 배송 기록을 보관했습니다.",
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
