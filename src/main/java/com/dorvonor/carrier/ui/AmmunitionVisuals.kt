/*
 * Maps each AmmunitionGlyph to a Material icon, and each action kind string to a glyph, a display
 * label and a counting unit. It also builds the small composables the ammunition screens reuse for
 * headings, form and button labels, page buttons and issue counts. Action kinds travel as plain
 * strings, and each of ammunitionActionGlyph, ammunitionKindLabel and ammunitionUnit falls back to
 * a default for an unknown kind instead of failing. ammunitionHelpClose is the one non-visual
 * function: it writes the help's pinned and ignore flags and the shared
 * AmmunitionHelpOwner.active.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared pieces of the ammunition workspace: glyph icons, headings, disclosures and labels.

private fun AmmunitionGlyph.vector(): ImageVector = when (this) {
    // The when is an expression with no else branch, so it must cover every glyph. Adding a glyph
    // stops compilation until the new glyph gets an icon here.
    AmmunitionGlyph.STOCK -> Icons.Filled.List
    AmmunitionGlyph.LOCATION -> Icons.Filled.LocationOn
    AmmunitionGlyph.RECEIVE -> Icons.Filled.AddCircle
    AmmunitionGlyph.ISSUE -> Icons.Filled.Send
    AmmunitionGlyph.USE -> Icons.Filled.Check
    AmmunitionGlyph.RETURN -> Icons.Filled.ArrowBack
    AmmunitionGlyph.STOCKTAKE -> Icons.Filled.Build
    AmmunitionGlyph.HISTORY -> Icons.Filled.DateRange
    AmmunitionGlyph.CASE -> Icons.Filled.Warning
    AmmunitionGlyph.HELP -> Icons.Filled.Info
    AmmunitionGlyph.SEARCH -> Icons.Filled.Search
    AmmunitionGlyph.REFRESH -> Icons.Filled.Refresh
}

// Decorative: the text beside the glyph carries the meaning.
@Composable
internal fun AmmunitionGlyphIcon(value: AmmunitionGlyph, tint: Color = LocalContentColor.current) {
    // Always 20 dp. The tint defaults to the surrounding content colour, so inside a Material
    // button the icon follows the button's enabled or disabled colour.
    Icon(value.vector(), contentDescription = null, modifier = Modifier.size(20.dp), tint = tint)
}

/**
 * The match is exact and case-sensitive: "ISSUE" gives ISSUE, but "issue" or any unknown kind
 * falls to HISTORY. LOSS and RESOLVE share the CASE glyph.
 */
internal fun ammunitionActionGlyph(kind: String): AmmunitionGlyph = when (kind) {
    "RECEIVE" -> AmmunitionGlyph.RECEIVE
    "ISSUE" -> AmmunitionGlyph.ISSUE
    "USE" -> AmmunitionGlyph.USE
    "RETURN" -> AmmunitionGlyph.RETURN
    "STOCKTAKE" -> AmmunitionGlyph.STOCKTAKE
    "LOSS", "RESOLVE" -> AmmunitionGlyph.CASE
    else -> AmmunitionGlyph.HISTORY
}

/**
 * Uses the same kind strings as ammunitionActionGlyph. Any other kind still shows, under the
 * generic fallback label.
 */
internal fun ammunitionKindLabel(kind: String): String = when (kind) {
    "RECEIVE" -> "입고"
    "ISSUE" -> "불출"
    "USE" -> "사용"
    "RETURN" -> "반납"
    "LOSS" -> "분실 기록"
    "STOCKTAKE" -> "실사"
    "RESOLVE" -> "차이 해결"
    else -> "실탄 업무"
}

/**
 * Only RESOLVE is counted in cases; every other kind, including an unknown one, is counted in
 * rounds.
 */
internal fun ammunitionUnit(kind: String): String = if (kind == "RESOLVE") "건" else "발"

@Composable
internal fun AmmunitionSectionHeading(title: String, glyph: AmmunitionGlyph, text: String? = null) {
    // With text left null, only the icon-and-title row is drawn.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            AmmunitionGlyphIcon(glyph, tint = MaterialTheme.colorScheme.primary)
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }
        text?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

// Collapsed by default; the title button opens and closes the content.
@Composable
internal fun AmmunitionDisclosure(title: String, content: @Composable ColumnScope.() -> Unit) {
    // rememberSaveable keeps the open state across configuration changes. Because title is the
    // key, a new title resets the disclosure to closed.
    var open by rememberSaveable(title) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The 48 dp minimum height keeps the toggle a full-size touch target even with a short
        // title.
        TextButton(onClick = { open = !open }, modifier = Modifier.heightIn(min = 48.dp)) {
            Text((if (open) "▾ " else "▸ ") + title)
        }
        // Closed content is not composed at all. Any state it remembers is dropped on collapse and
        // rebuilt when it opens again.
        if (open) Column(verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
    }
}

@Composable
internal fun AmmunitionIdentifier(label: String, value: String) {
    Column {
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Only the value sits in the SelectionContainer, so the user can select and copy the
        // identifier but not its label.
        SelectionContainer { Text(value, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
internal fun AmmunitionFormLabel(text: String, glyph: AmmunitionGlyph, hint: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        AmmunitionGlyphIcon(glyph)
        // Text and hint share one line joined by a middle dot; for example, text "Lot" and hint
        // "required" show as "Lot · required".
        Text("$text · $hint")
    }
}

@Composable
internal fun RowScope.AmmunitionButtonLabel(text: String, glyph: AmmunitionGlyph) {
    AmmunitionGlyphIcon(glyph)
    Text(text, modifier = Modifier.padding(start = 6.dp))
}

@Composable
internal fun AmmunitionPageButton(label: String, enabled: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The caller's modifier is required and is extended with a 48 dp minimum height, so a caller's
    // sizing cannot make the button shorter than that.
    OutlinedButton(onClick = onClick, enabled = enabled, modifier = modifier.heightIn(min = 48.dp), shape = MaterialTheme.shapes.small) {
        Text(label)
    }
}

// Issued = used + returned + loss + recovered + outstanding, shown as one line of counts.
@Composable
internal fun AmmunitionIssueQuantity(issued: Long, used: Long, returned: Long, loss: Long, recovered: Long, outstanding: Long, compact: Boolean) {
    // The counts are printed as given; nothing here checks that they add up. In compact mode the
    // outstanding count is appended to the same line. Otherwise it gets its own line in the larger
    // titleSmall style.
    val line = "불출 ${issued}발 · 사용 ${used}발 · 반납 ${returned}발 · 분실 ${loss}발 · 회수 ${recovered}발"
    if (compact) {
        Text("$line · 미처리 ${outstanding}발", style = MaterialTheme.typography.bodySmall)
    } else {
        Column {
            Text(line, style = MaterialTheme.typography.bodySmall)
            Text("미처리 ${outstanding}발", style = MaterialTheme.typography.titleSmall)
        }
    }
}

// Escape closes the help: it is unpinned, hover and focus stop reopening it, and the owner lets go.
internal fun ammunitionHelpClose(owner: Any?, pinned: MutableState<Boolean>, ignoreHover: MutableState<Boolean>, ignoreFocus: MutableState<Boolean>) {
    pinned.value = false
    ignoreHover.value = true
    ignoreFocus.value = true
    // This is a reference-identity check: the shared owner is released only if this owner still
    // holds it. Closing a stale help therefore leaves another help's ownership in place.
    if (AmmunitionHelpOwner.active === owner) AmmunitionHelpOwner.active = null
}
