/*
 * Shows ammunition operation history as a filtered, cursor-paged list and opens a detail dialog
 * for a tapped row. Button handlers change the filter, cursor-stack and refresh state, and a
 * LaunchedEffect keyed on those values reloads the page on the IO dispatcher. A row tap fetches
 * its detail in a separate coroutine, and controls stay locked until that finishes. A 401 or 403
 * from either fetch is also passed to onUnavailable. Top-level helpers format times in Seoul time,
 * group counts, and map filter codes to labels.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionHistoryFilters
import com.dorvonor.carrier.data.AmmunitionHistoryPage
import com.dorvonor.carrier.data.AmmunitionHistoryRow
import com.dorvonor.carrier.data.AmmunitionOperationDetail
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileApiException
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Renders nothing when the snapshot has no history context; otherwise all local state is keyed on
 * that context, so a new context starts over with default filters on the first page.
 */
@Composable
fun MobileAmmunitionHistoryPanel(
    model: AmmunitionFieldSnapshot,
    account: MobileAccount,
    authority: MobileAuthority,
    api: MobileCustodyApi,
    blocked: Boolean,
    onUnavailable: (String) -> Unit
) {
    val context = model.historyContext ?: return
    val coroutineScope = rememberCoroutineScope()
    var filters by remember(context) { mutableStateOf(AmmunitionHistoryFilters()) }
    var searchText by remember(context) { mutableStateOf("") }
    // Holds one cursor per visited page, and index 0 is always null for the first page; pageIndex
    // selects the cursor that is loaded.
    var cursorStack: List<String?> by remember(context) { mutableStateOf(listOf(null)) }
    var pageIndex by remember(context) { mutableIntStateOf(0) }
    var refreshSignal by remember(context) { mutableIntStateOf(0) }
    var history by remember(context) { mutableStateOf<AmmunitionHistoryPage?>(null) }
    var listSnapshotAt by remember(context) { mutableStateOf<Long?>(null) }
    var loading by remember(context) { mutableStateOf(false) }
    var errorMessage by remember(context) { mutableStateOf<String?>(null) }
    var selectedRow by remember(context) { mutableStateOf<AmmunitionHistoryRow?>(null) }
    var detail by remember(context) { mutableStateOf<AmmunitionOperationDetail?>(null) }
    val cursor = cursorStack[pageIndex]

    // Any change to these keys cancels the running load and starts a new one, and the old page and
    // error are cleared first so stale rows never show under new filters.
    LaunchedEffect(context, filters, cursor, refreshSignal) {
        loading = true; history = null; errorMessage = null
        try {
            // Passing the stored snapshot time keeps later pages tied to the same list as the
            // first page, while filter changes reset it to null so the server picks a fresh one.
            val page = withContext(Dispatchers.IO) { loadAmmunitionHistoryPage(api, authority, account, cursor, model, filters, listSnapshotAt) }
            history = page; listSnapshotAt = page.snapshotAt
        } catch (error: CancellationException) { throw error }
        catch (error: Exception) {
            errorMessage = ammunitionFailureMessage(error)
            // errorMessage is a nullable state just assigned above, so requireNotNull only narrows
            // its type for the callback.
            if ((error as? MobileApiException)?.status in setOf(401, 403)) onUnavailable(requireNotNull(errorMessage))
        } finally { loading = false }
    }

    // selectedRow is non-null only while a detail fetch runs, so row taps also lock paging and
    // filters.
    val controlsLocked = blocked || loading || selectedRow != null
    // Empty when no page is loaded or the page has no snapshot time, leaving the heading text
    // unchanged.
    val snapshotNotice = history?.snapshotAt?.let { " 목록 기준 ${historyTime(it)} 한국\u00a0시간." }.orEmpty()
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AmmunitionSectionHeading("처리 이력", AmmunitionGlyph.HISTORY, "기록을 누르면 현재 승인 상태와 원문·대상 낱개를 확인합니다.$snapshotNotice")
        OutlinedTextField(searchText, { searchText = it }, label = { AmmunitionFormLabel("검색", AmmunitionGlyph.SEARCH, "문서 번호나 낱개 번호를 입력") }, singleLine = true, enabled = !controlsLocked, modifier = Modifier.fillMaxWidth())
        // Every filter change restarts paging from the first page of a fresh list.
        HistoryControlPair(
            { modifier ->
                OutlinedButton(
                    onClick = {
                        val keys = historyNames.keys.toList()
                        filters = filters.copy(kind = keys[(keys.indexOf(filters.kind) + 1) % keys.size])
                        pageIndex = 0; cursorStack = listOf(null); listSnapshotAt = null; refreshSignal += 1
                    },
                    enabled = !controlsLocked,
                    modifier = modifier
                ) { Text(historyNames[filters.kind] ?: historyNames.getValue("ALL")) }
            },
            { modifier ->
                OutlinedButton(
                    onClick = {
                        val keys = historyStatusNames.keys.toList()
                        filters = filters.copy(status = keys[(keys.indexOf(filters.status) + 1) % keys.size])
                        pageIndex = 0; cursorStack = listOf(null); listSnapshotAt = null; refreshSignal += 1
                    },
                    enabled = !controlsLocked,
                    modifier = modifier
                ) { Text(historyStatusNames[filters.status] ?: historyStatusNames.getValue("ALL")) }
            }
        )
        // Bumping refreshSignal forces a reload even when the query and cursor are unchanged, for
        // example when already on the first page with the same search.
        HistoryControlPair(
            { modifier ->
                Button({
                    // The search is trimmed, and a blank search sends an empty search filter.
                    searchText = searchText.trim(); filters = filters.copy(query = searchText); pageIndex = 0; cursorStack = listOf(null); listSnapshotAt = null; refreshSignal += 1
                }, enabled = !controlsLocked, modifier = modifier) { AmmunitionButtonLabel("이력 다시 불러오기", AmmunitionGlyph.REFRESH) }
            },
            { modifier ->
                OutlinedButton({
                    // Resets both the typed text and every filter, then restarts from a fresh
                    // first page as the filter buttons do.
                    searchText = ""; filters = AmmunitionHistoryFilters(); pageIndex = 0; cursorStack = listOf(null); listSnapshotAt = null; refreshSignal += 1
                }, enabled = !controlsLocked, modifier = modifier) { Text("조건 초기화") }
            }
        )
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        history?.let { page ->
            Text("${historyCount(page.total)}건 · ${pageIndex + 1}페이지", style = MaterialTheme.typography.titleSmall)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // Going back drops the later cursors; from stack [null, a, b] at index 2 it
                // becomes [null, a] at index 1, and the effect reloads with cursor a.
                AmmunitionPageButton("이력 이전", !controlsLocked && pageIndex > 0, Modifier.weight(1f)) {
                    pageIndex -= 1; history = null; cursorStack = cursorStack.take(pageIndex + 1)
                }
                AmmunitionPageButton("이력 다음", !controlsLocked && page.nextCursor != null, Modifier.weight(1f)) {
                    // Truncating before appending discards any cursors beyond the current page;
                    // from [null, a] at index 1 with next b the stack becomes [null, a, b] at
                    // index 2.
                    history?.nextCursor?.let { next -> cursorStack = cursorStack.take(pageIndex + 1) + next; pageIndex += 1 }
                }
            }
            if (page.rows.isEmpty()) Text("검색 조건에 맞는 이력이 없습니다. 거점 권한·검색어·상태를 확인해 주세요.")
            for (row in page.rows) {
                OutlinedButton(
                    onClick = {
                        selectedRow = row; errorMessage = null
                        coroutineScope.launch {
                            try {
                                // A successful result opens the dialog at the end of the panel.
                                detail = withContext(Dispatchers.IO) { loadAmmunitionDetail(api, authority, account, row, model) }
                            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                                errorMessage = ammunitionFailureMessage(error)
                                if ((error as? MobileApiException)?.status in setOf(401, 403)) onUnavailable(requireNotNull(errorMessage))
                            } finally { selectedRow = null }
                        }
                    },
                    enabled = !controlsLocked,
                    shape = MaterialTheme.shapes.medium,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                    contentPadding = PaddingValues(14.dp),
                    modifier = Modifier.fillMaxWidth()
                ) { HistoryRowContent(row, page) }
            }
            if (page.rows.isNotEmpty()) {
                // The range assumes 25 rows per page: page index 1 with 10 rows shows 26–35.
                Text("${pageIndex * 25 + 1}–${pageIndex * 25 + page.rows.size} / ${historyCount(page.total)}건", style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Same cursor handling as the upper pair of buttons.
                    AmmunitionPageButton("이전 페이지", !controlsLocked && pageIndex > 0, Modifier.weight(1f)) {
                        pageIndex -= 1; history = null; cursorStack = cursorStack.take(pageIndex + 1)
                    }
                    AmmunitionPageButton("다음 페이지", !controlsLocked && page.nextCursor != null, Modifier.weight(1f)) {
                        history?.nextCursor?.let { next -> cursorStack = cursorStack.take(pageIndex + 1) + next; pageIndex += 1 }
                    }
                }
            }
        }
        if (selectedRow != null) Text("선택한 원래 기록의 현재 상태를 확인하고 있습니다.")
    }
    // Dismissing the dialog clears detail, which removes it.
    detail?.let { operation -> AmmunitionHistoryDetailDialog(operation, model) { detail = null } }
}

/**
 * Builds a new formatter on each call and always formats in Seoul time, with non-breaking spaces.
 */
internal fun historyTime(value: Long): String = SimpleDateFormat("M월\u00a0d일\u00a0HH:mm", Locale.KOREA).apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") }.format(Date(value))

/**
 * Adds Korean-locale grouping, so 1234567 becomes 1,234,567.
 */
internal fun historyCount(value: Long): String = String.format(Locale.KOREA, "%,d", value)

/**
 * Insertion order sets the cycle of the kind button: USE at index 3 moves to RETURN at 4, and
 * RESOLVE at 7 wraps to (7 + 1) % 8 = 0, ALL; an unknown kind gives indexOf −1 and so also moves
 * to ALL.
 */
internal val historyNames = linkedMapOf(
    "ALL" to "모든 업무",
    "RECEIVE" to "입고",
    "ISSUE" to "불출",
    "USE" to "사용",
    "RETURN" to "반납",
    "LOSS" to "분실 기록",
    "STOCKTAKE" to "실사",
    "RESOLVE" to "차이 해결"
)

/**
 * Cycled the same way as the kind names, so CANCELLED wraps back to ALL.
 */
internal val historyStatusNames = linkedMapOf("ALL" to "모든 상태", "PENDING" to "승인 대기", "APPROVED" to "반영 완료", "CANCELLED" to "취소")
