/*
 * Shows the ammunition history list: one entry row with its kind, quantity, status badge and
 * overdue-approval note; a helper that lays out a pair of controls; and the steps for paging back
 * and forth. The paging state is shared through three mutable states: page, pageIndex and
 * cursorStack. The paging steps keep cursorStack one entry longer than pageIndex, so after each
 * step cursorStack[pageIndex] is the cursor of the current page. onPreviousPage and onNextPage
 * wrap these steps as lambdas that capture the states, ready to pass as click handlers.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.AmmunitionOperationDetail
import com.dorvonor.carrier.data.AmmunitionHistoryPage
import com.dorvonor.carrier.data.AmmunitionHistoryRow

// Content of one history entry: kind and quantity, then status, description,
// requester and time.
@Composable
internal fun RowScope.HistoryRowContent(row: AmmunitionHistoryRow, page: AmmunitionHistoryPage) {
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The header row puts the action glyph beside the label; the label takes all remaining
        // width by weight.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            AmmunitionGlyphIcon(
                value = ammunitionActionGlyph(row.kind),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Text(
                "${historyNames[row.kind]} · ${historyCount(row.quantity)}발",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium
            )
        }
        Column(
            modifier = Modifier.padding(top = 6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // PENDING maps to the waiting tone and APPROVED to the success tone; any other status
            // gets the neutral tone. A status missing from historyStatusNames shows an empty
            // label.
            WorkspaceStatusBadge(
                historyStatusNames[row.status].orEmpty(),
                when (row.status) {
                    "PENDING" -> WorkspaceStatusTone.WAITING
                    "APPROVED" -> WorkspaceStatusTone.SUCCESS
                    else -> WorkspaceStatusTone.NEUTRAL
                }
            )
            // The description is cut to two lines, ending with an ellipsis.
            Text(row.description, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            Text("${row.requestedBy} · ${historyTime(row.createdAt)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            // A pending request whose approval deadline passed before the page was read.
            if (row.status == "PENDING" && row.expiresAt < page.readAt) {
                // This shows only when expiresAt is strictly earlier than readAt, so a deadline
                // equal to the read time does not count as passed.
                Text("승인 기한 지남", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * This returns a lambda rather than running the step, so the step runs only when the lambda is
 * invoked.
 */
private fun onPreviousPage(
    pageIndex: MutableIntState,
    page: MutableState<AmmunitionHistoryPage>,
    cursorStack: MutableState<List<String>>
) = {
    MobileAmmunitionHistoryPanelPrevious(pageIndex, page, cursorStack)
}

private fun onNextPage(
    page: MutableState<AmmunitionHistoryPage>,
    cursorStack: MutableState<List<String>>,
    pageIndex: MutableIntState
) = {
    MobileAmmunitionHistoryPanelNext(page, cursorStack, pageIndex)
}

/**
 * The returned lambda clears the selected detail when invoked.
 */
private fun clearDetail(selectedDetail: MutableState<AmmunitionOperationDetail?>) = { selectedDetail.value = null }

@Composable
internal fun HistoryControlPair(first: @Composable (Modifier) -> Unit, second: @Composable (Modifier) -> Unit) {
    val fontScale = LocalDensity.current.fontScale
    // The box fills the width, so the helper receives the full available width as constraints,
    // along with the font scale read just above.
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        historyControlPairContent(fontScale, first, second)
    }
}

// The paging steps of the history list: back one page keeps the cursors up to it, forward one
// page appends the shown page's next cursor.
internal fun MobileAmmunitionHistoryPanelPrevious(
    pageIndex: MutableIntState,
    page: MutableState<AmmunitionHistoryPage>,
    cursorStack: MutableState<List<String>>
) {
    pageIndex.intValue -= 1
    // For example, at pageIndex 2 with stack [a,b,c,d], the index becomes 1 and the stack becomes
    // take(2) = [a,b].
    cursorStack.value = cursorStack.value.take(pageIndex.intValue + 1)
}

internal fun MobileAmmunitionHistoryPanelNext(
    page: MutableState<AmmunitionHistoryPage>,
    cursorStack: MutableState<List<String>>,
    pageIndex: MutableIntState
) {
    // With no next cursor nothing changes. Otherwise, at pageIndex 1 with stack [a,b,c], the stack
    // becomes [a,b] plus next, then the index becomes 2.
    page.value.nextCursor?.let { next ->
        cursorStack.value = cursorStack.value.take(pageIndex.intValue + 1) + next
        pageIndex.intValue += 1
    }
}
