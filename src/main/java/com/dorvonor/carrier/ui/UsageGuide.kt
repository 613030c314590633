package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.usageGuideCloseLabel() {
    Text("닫기")
}

@Composable
internal fun RowScope.usageGuidePreviousLabel() {
    Text("이전")
}
