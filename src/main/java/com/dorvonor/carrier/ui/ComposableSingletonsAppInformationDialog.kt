package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Not named ComposableSingletons$AppInformationDialogKt: the Compose compiler gives that JVM name to
// AppInformationDialog.kt's own lambdas.
object ComposableSingletonsAppInformationDialog {
    /**
     * RowScope receiver lets these fill any Row-based slot, such as a Button's content.
     */
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "닫기")
    }

    internal val openPreviousFieldTrialLabel: @Composable RowScope.() -> Unit = {
        Text(text = "이전 야외 시험 기록 열기")
    }
}
