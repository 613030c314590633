package com.dorvonor.carrier.pilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private val exactLocationPermissionLabel: @Composable RowScope.() -> Unit = { Text("정확한 위치 권한 허용") }

/**
 * The label says unsent records are resent without turning GPS on.
 */
private val resendLabel: @Composable RowScope.() -> Unit = { Text("GPS를 켜지 않고 미전송 기록 재전송") }
