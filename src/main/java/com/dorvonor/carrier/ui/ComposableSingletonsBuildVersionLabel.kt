/*
 * Holds one `Text` lambda for a `RowScope` slot, built once and reused on every call.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsBuildVersionLabel {
    internal val appInformationLabel: @Composable RowScope.() -> Unit = {
        Text(text = "앱 정보·업데이트")
    }
}
