/*
 * Draws a Material 3 filter chip whose look follows the selected, enabled and compact flags, with
 * bolder text when selected and smaller text when compact. The chip keeps no selection state of
 * its own: the caller passes selected and handles clicks through onClick. All colors come from the
 * current theme's color scheme.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun WorkspaceSelectionChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    compact: Boolean = false,
) {
    // Read once, so that container, label, icon and border colors all come from the same scheme.
    val colors = MaterialTheme.colorScheme
    // Height is at least 48dp even when compact. The border is primary only when the chip is both
    // selected and enabled, so a disabled selected chip gets the outline-variant border.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(
                text = label,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
                style = if (compact) MaterialTheme.typography.labelSmall else MaterialTheme.typography.labelLarge,
            )
        },
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled,
        leadingIcon = if (selected && !compact) {
            {
                // Shown only when selected and not compact.
                workspaceCheckIcon()
            }
        } else {
            // Compact chips and unselected chips get no leading icon, only text.
            null
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = colors.surface,
            labelColor = colors.onSurfaceVariant,
            selectedContainerColor = colors.primary,
            disabledSelectedContainerColor = colors.surfaceContainerHighest,
            selectedLabelColor = colors.onPrimary,
            selectedLeadingIconColor = colors.onPrimary,
        ),
        border = BorderStroke(
            width = 1.dp,
            color = if (selected && enabled) colors.primary else colors.outlineVariant,
        ),
    )
}
