/*
 * Renders the body of one ammunition issue card from an AmmunitionIssueRow: a header with a glyph
 * and the recipient, a status badge, the label, position and lot line, the quantity breakdown, and
 * a footer hint. The row's status string sets the title colour, badge text and tone, footer text
 * and whether a chevron shows.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.R
import com.dorvonor.carrier.data.AmmunitionIssueRow

@Composable
internal fun ColumnScope.AmmunitionIssueCardContent(row: AmmunitionIssueRow) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AmmunitionGlyphIcon(
                AmmunitionGlyph.ISSUE,
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // weight(1f) gives the recipient whatever width is left after the glyph. Only an exact
            // CLOSED status dims it.
            Text(
                row.recipient,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (row.status == "CLOSED") MaterialTheme.colorScheme.onSurfaceVariant
                else MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f)
            )
        }
        // Any status other than OPEN, including an unexpected value, gets the closed label and
        // NEUTRAL tone, so only OPEN reads as pending.
        WorkspaceStatusBadge(
            if (row.status == "OPEN") "미처리" else "마감 · 상세 조회만",
            if (row.status == "OPEN") WorkspaceStatusTone.WAITING
            else WorkspaceStatusTone.NEUTRAL
        )
        Text(row.label, style = MaterialTheme.typography.bodyMedium)
        Text(
            "${row.positionLabel} · 제조 로트 ${row.lotNumber}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        // The six quantities are passed by position, so their order must match
        // AmmunitionIssueQuantity's parameter order.
        AmmunitionIssueQuantity(
            row.issued, row.used, row.returned, row.loss, row.recovered,
            row.outstanding, true
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This hint tests for CLOSED while the chevron below tests for OPEN, so a status that
            // is neither shows the selection hint with no chevron.
            Text(
                if (row.status == "CLOSED") "사용·반납 선택 불가" else "불출 선택",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f)
            )
            // The chevron appears only on OPEN rows. Its null contentDescription makes it
            // decorative for accessibility.
            if (row.status == "OPEN") {
                Icon(
                    painter = painterResource(R.drawable.ic_workspace_chevron_right),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
    }
}
