package com.dorvonor.carrier.pilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver lets this be passed straight in as button content.
 */
private val goToOperationLabel: @Composable RowScope.() -> Unit = { Text("확인 · 운행 화면으로") }
