/*
 * Fixed Korean captions held as composable RowScope lambdas, the shape a Material 3 Button content
 * slot takes, so a caller can pass each one in directly.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val restoreStatusButtonLabel: (@Composable RowScope.() -> Unit) = {
    Text("보관된 인수 기록으로 상태 복구")
}

internal val deliveryConfirmButtonLabel: (@Composable RowScope.() -> Unit) = {
    Text("인수 기록으로 배송 마감 확인")
}

internal val locationRecordButtonLabel: (@Composable RowScope.() -> Unit) = {
    Text("위치 기록 전송 확인")
}
