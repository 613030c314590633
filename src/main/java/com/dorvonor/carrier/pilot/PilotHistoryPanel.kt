package com.dorvonor.carrier.pilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receiver fits the Material3 Button content slot.
 */
internal val showHistoryLabel: @Composable RowScope.() -> Unit = {
    Text("이전 운행 기록 · 시간·인계 내역 보기")
}

internal val closeHistoryLabel: @Composable RowScope.() -> Unit = {
    Text("닫기")
}

/**
 * Titles have no receiver, for plain () -> Unit slots.
 */
internal val historyListTitle: @Composable () -> Unit = {
    Text("실제 운행 히스토리")
}

internal val backToListLabel: @Composable RowScope.() -> Unit = {
    Text("목록으로")
}

internal val historyDetailTitle: @Composable () -> Unit = {
    Text("운행 기록 상세")
}
