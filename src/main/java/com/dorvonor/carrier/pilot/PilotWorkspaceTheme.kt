package com.dorvonor.carrier.pilot

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The workspace look that CarrierTheme and the pilot screens share: Material 3, light. */
@Composable
fun PilotWorkspaceTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Color(0xFF167565),
            secondary = Color(0xFF44617A),
            error = Color(0xFFB3261E),
        ),
        content = content,
    )
}
