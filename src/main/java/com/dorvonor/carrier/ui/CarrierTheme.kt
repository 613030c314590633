/*
 * Applies PilotWorkspaceTheme to the given composable content, adding nothing of its own.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.Composable
import com.dorvonor.carrier.pilot.PilotWorkspaceTheme

@Composable
fun CarrierTheme(content: @Composable () -> Unit) {
    PilotWorkspaceTheme(content)
}
