/*
 * Draws two parts of the ammunition history panel: a header for one operation's detail, and a
 * paged search list. The search controls write to two state holders owned by the caller, the query
 * text and the page index. The caller passes back the matching options and the current page, so
 * the list reflects an edit once the caller recomputes them. The private one-line setters each
 * assign a new value to a state holder.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionHistoryFilters
import com.dorvonor.carrier.data.AmmunitionHistoryPage
import com.dorvonor.carrier.data.AmmunitionOperationDetail
import kotlin.math.min

@Composable
internal fun ColumnScope.HistoryDetailText(detail: AmmunitionOperationDetail) {
    AmmunitionIdentifier("원래 요청 번호", detail.row.id)
    // The read time is formatted by historyTime and labelled as Korean time.
    Text(
        text = "현재 확인 ${historyTime(detail.readAt)} 한국\u00a0시간",
        style = MaterialTheme.typography.bodySmall,
    )
}

// Search field plus the matching options, shown twenty per page.
@Composable
internal fun ColumnScope.HistorySearchControls(
    query: MutableState<String>,
    pageIndex: MutableIntState,
    options: List<String>,
    page: Int,
) {
    val value = query.value
    OutlinedTextField(
        value = value,
        onValueChange = {
            query.setSearchText(it.take(128))
            pageIndex.setPageOffset(0)
        },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        label = {
            Text("검색어 입력")
        },
    )
    // For example, page 2 gives start 40 and shows options 40 through 59.
    val start = page * 20
    options.drop(start).take(20).forEach { option ->
        Text(option, style = MaterialTheme.typography.bodySmall)
    }
    // The range is shown 1-based, so 45 options on page 2 reads "41–45". An empty list reads "0–0"
    // instead of "1–0".
    Text(
        text = "검색 ${options.size}개 · ${if (options.isEmpty()) 0 else start + 1}–${min(start + 20, options.size)} 표시",
        style = MaterialTheme.typography.bodySmall,
    )
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // The button is disabled on page 0, so it never sets a negative page.
        TextButton(onClick = { pageIndex.setPageOffset(page - 1) }, enabled = page > 0) { Text("이전") }
        // The button is enabled only if items exist past this page. With 40 options, page 1 gives
        // 40 < 40, so it is disabled.
        TextButton(
            onClick = { pageIndex.setPageOffset(page + 1) },
            enabled = (page + 1) * 20 < options.size,
        ) { Text("다음") }
    }
}

private fun MutableState<AmmunitionHistoryFilters>.setFilters(value: AmmunitionHistoryFilters) { this.value = value }

private fun MutableState<String>.setQuery(value: String) { this.value = value }

private fun MutableState<List<String>>.setOptions(value: List<String>) { this.value = value }

private fun MutableIntState.setPageIndex(value: Int) { this.intValue = value }

private fun MutableIntState.setPageNumber(value: Int) { this.intValue = value }

private fun MutableState<AmmunitionHistoryPage?>.setHistoryPage(value: AmmunitionHistoryPage?) { this.value = value }

private fun MutableState<Long?>.setSelectedTime(value: Long?) { this.value = value }

private fun MutableState<String?>.setAccountQuery(value: String?) { this.value = value }

private fun MutableState<String?>.setAuthorityQuery(value: String?) { this.value = value }

private fun MutableState<AmmunitionOperationDetail?>.setSelectedDetail(value: AmmunitionOperationDetail?) { this.value = value }

private fun MutableState<String>.setSearchText(value: String) { this.value = value }

private fun MutableIntState.setPageOffset(value: Int) { this.intValue = value }
