package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.roadPlanRecheckLabel() {
    Text(
        "계획 경로 다시 확인"
    )
}
