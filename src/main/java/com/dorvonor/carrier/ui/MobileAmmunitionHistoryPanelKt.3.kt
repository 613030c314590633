/*
 * Builds the dropdown entries for choosing a history option and the dialog that shows one
 * ammunition operation record in full. The dialog keeps a search text and a page index, filters
 * the record's target identifiers by that text, and derives a page count and a clamped current
 * page from the result. It passes these to the shared search controls. The record's fields, its
 * position label from the field snapshot, a pending-state notice and the raw detail text are laid
 * out in one scrollable column.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionOperationDetail

// This part of the file holds the history choice menu and the history detail dialog.
// The members below are declared in other parts of the file; they are used here as:
//   internal val historyNames: LinkedHashMap<String, String>
//   internal val historyStatusNames: LinkedHashMap<String, String>
//   internal fun historyTime(time: Long): String
//   internal fun historyCount(value: Long): String
//   @Composable internal fun ColumnScope.HistoryDetailText(detail: AmmunitionOperationDetail)
//   @Composable internal fun ColumnScope.HistorySearchControls(query: MutableState<String>, pageIndex: MutableIntState, options: List<String>, page: Int)

@Composable
private fun ColumnScope.historyChoiceMenuItems(
    choices: Map<String, String>,
    onSelect: (String) -> Unit,
    expandedState: MutableState<Boolean>
) {
    // Entries follow the map's iteration order, so a LinkedHashMap keeps its insertion order; the
    // menu is closed before the selected value is handed to onSelect.
    choices.forEach { (value, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                expandedState.value = false
                onSelect(value)
            }
        )
    }
}

/**
 * Shows one history record in a dialog that closes through onClose, both from the button and on
 * dismiss. It takes site labels from the given snapshot, and the filtered, paged identifier list
 * is passed to HistorySearchControls.
 */
@Composable
internal fun AmmunitionHistoryDetailDialog(
    detail: AmmunitionOperationDetail,
    model: AmmunitionFieldSnapshot,
    onClose: () -> Unit
) {
    // Keyed by the row id, so opening a different record starts with an empty search and the first
    // page.
    val searchState = remember(detail.row.id) {
        mutableStateOf("")
    }
    val itemPageState = remember(detail.row.id) {
        mutableIntStateOf(0)
    }
    // The query is trimmed, and a blank query keeps every identifier because contains("") is true
    // for all strings.
    val filteredIds = detail.itemIds.filter { itemId ->
        itemId.contains(
            searchState.value.trim(),
            ignoreCase = true
        )
    }
    // 20 identifiers per page
    val pageCount = (filteredIds.size - 1)
        .coerceAtLeast(0) / 20 + 1
    // The page index is clamped when the filter shrinks the list; with 45 matches pageCount is
    // 44/20+1 = 3, and with none it is still 1, so the page is never below 0.
    val currentPage = itemPageState.intValue
        .coerceAtMost(pageCount - 1)

    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) {
                Text("닫기")
            }
        },
        title = {
            Text(
                "${historyNames[detail.row.kind]} 기록 · " +
                    "현재 ${historyStatusNames[detail.row.status]}"
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 480.dp)
                    .verticalScroll(
                        rememberScrollState()
                    ),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Falls back to the raw positionId when no site in the snapshot has that id.
                Text(
                    "${detail.row.description}\n" +
                        "${historyCount(detail.row.quantity)}발 · " +
                        (
                            model.sites
                                .firstOrNull { site ->
                                    site.id == detail.row.positionId
                                }
                                ?.label
                                ?: detail.row.positionId
                            )
                )
                Text(
                    "요청 ${detail.row.requestedBy} · ${historyTime(detail.row.createdAt)}\n" +
                        "현재 확인 ${historyTime(detail.readAt)} 한국 시간"
                )
                // The approver line appears only when approvedBy is set.
                detail.row.approvedBy?.let { approver ->
                    Text("확인자 $approver")
                }
                Text("사유 · ${detail.row.reason}")
                // Only PENDING rows get a notice; a deadline equal to readAt counts as not yet
                // expired.
                if (detail.row.status == "PENDING") {
                    Text(
                        if (detail.row.expiresAt < detail.readAt) {
                            "승인 기한이 지난 요청입니다. " +
                                "원문을 보존하고 관리자에게 처리 상태를 확인해 주세요."
                        } else {
                            "승인 대기 중입니다. 요청 저장만으로 " +
                                "재고가 바뀌지 않습니다."
                        }
                    )
                }
                AmmunitionDisclosure("원문 정보") {
                    HistoryDetailText(detail)
                }
                // The header counts all identifiers of the record, not just those matching the
                // search.
                AmmunitionDisclosure(
                    "대상 식별자 ${historyCount(
                        detail.itemIds.size.toLong()
                    )}개"
                ) {
                    // Receives the filtered identifiers and the clamped page together with the
                    // same state holders created above.
                    HistorySearchControls(
                        searchState,
                        itemPageState,
                        filteredIds,
                        currentPage
                    )
                }
            }
        }
    )
}
