/*
 * Draws a pill-shaped status badge with a small icon and a text label, styled by a
 * WorkspaceStatusTone. The when expression turns the tone into a Triple of background color,
 * content color and drawable. The Surface takes the first two, and the Icon takes the third.
 * Neither the Icon nor the Text sets its own color, so both are tinted by the Surface's
 * contentColor.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dorvonor.carrier.R

@Composable
fun WorkspaceStatusBadge(label: String, tone: WorkspaceStatusTone) {
    // Background color, content color and icon for each tone.
    val colors = when (tone) {
        // The when has no else branch, so it covers every enum entry; adding a tone stops
        // compilation until a case is added here.
        WorkspaceStatusTone.SUCCESS -> Triple(
            Color(0xFFDCFCE7),
            Color(0xFF166534),
            R.drawable.ic_workspace_check
        )
        WorkspaceStatusTone.WAITING -> Triple(
            Color(0xFFFEF3C7),
            Color(0xFF92400E),
            R.drawable.ic_workspace_pending
        )
        WorkspaceStatusTone.ATTENTION -> Triple(
            Color(0xFFFEE2E2),
            Color(0xFF991B1B),
            R.drawable.ic_workspace_attention
        )
        WorkspaceStatusTone.NEUTRAL -> Triple(
            Color(0xFFE2E8F0),
            Color(0xFF334155),
            R.drawable.ic_workspace_neutral
        )
    }

    // CircleShape on a row wider than it is tall rounds both ends, which gives the pill outline.
    Surface(
        shape = CircleShape,
        color = colors.first,
        contentColor = colors.second
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painterResource(colors.third),
                contentDescription = null,
                modifier = Modifier.size(14.dp)
            )
            Text(label, style = MaterialTheme.typography.labelSmall)
        }
    }
}
