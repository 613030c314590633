package com.dorvonor.carrier.pilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val connectQrTerminalLabel: @Composable RowScope.() -> Unit = {
    Text("출발지 QR 단말기 연결")
}

/**
 * The count 30 is also hardcoded in dispatchConfirmTitle; keep both strings in step.
 */
internal val confirmDispatchLabel: @Composable RowScope.() -> Unit = {
    Text("30개 출고 확정")
}

internal val cancelDispatchLabel: @Composable RowScope.() -> Unit = {
    Text("취소")
}

internal val dispatchConfirmTitle: @Composable () -> Unit = {
    Text("30개를 출고할까요?")
}
