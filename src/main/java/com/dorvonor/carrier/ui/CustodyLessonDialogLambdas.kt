/*
 * Korean captions for two questions and for help, close and restart controls, each a RowScope
 * lambda that emits one Text.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val locationShareQuestion: (@Composable RowScope.() -> Unit) = {
    Text("위치 공유만 끄면 되나요?")
}

/**
 * The caption asks whether arriving by GPS also means the handover is finished.
 */
internal val gpsArrivalQuestion: (@Composable RowScope.() -> Unit) = {
    Text("GPS로 도착했으면 인수도 끝난 건가요?")
}

internal val helpLabel: (@Composable RowScope.() -> Unit) = {
    Text("도움말")
}

internal val closeButtonLabel: (@Composable RowScope.() -> Unit) = {
    Text("닫기")
}

internal val fromStartLabel: (@Composable RowScope.() -> Unit) = {
    Text("처음부터")
}
