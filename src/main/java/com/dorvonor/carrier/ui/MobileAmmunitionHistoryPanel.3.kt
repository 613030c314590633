/*
 * Shows one account's ammunition in/out history as a filterable, paged list and opens a detail
 * dialog for a tapped row. Every piece of state is remembered under account.id, so switching
 * accounts discards the filters, cursors, loaded page and selection. A LaunchedEffect fetches up
 * to 100 rows for the current filters and page cursor. Filter, search and reset controls go
 * through resetPanel, while the paging buttons move through a list of cursors. A row tap fetches
 * its detail in a coroutine, and only the most recently tapped row's result opens the dialog,
 * which can ask the panel to refetch.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.AmmunitionHistoryFilters
import com.dorvonor.carrier.data.AmmunitionHistoryPage
import com.dorvonor.carrier.data.AmmunitionOperationDetail
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * allAmmunition and the filters go straight into the history query. onSessionInvalid is called
 * only when a fetch fails with the shared authority-invalid message, and onError receives every
 * other failure text.
 */
@Composable
internal fun MobileAmmunitionHistoryPanel(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    allAmmunition: Boolean,
    onSessionInvalid: () -> Unit,
    onError: (String) -> Unit,
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // Supplies labels through text(key, fallback) and is also passed to the detail request; it is
    // rebuilt only when account.id changes.
    val snapshot = remember(account.id) { ammunitionFieldSnapshot(context, account.id) }
    var filters by remember(account.id) { mutableStateOf(AmmunitionHistoryFilters()) }
    // This is draft text only; it reaches filters when the search button copies it in.
    var keyword by remember(account.id) { mutableStateOf("") }
    // Entry i is the cursor used to fetch page i, and entry 0 stays null for the first page; after
    // moving forward twice the list is [null, c1, c2] with pageIndex 2.
    var pageCursors by remember(account.id) { mutableStateOf(listOf<String?>(null)) }
    var pageIndex by remember(account.id) { mutableIntStateOf(0) }
    // Bumping this forces the effect to rerun even when the filters and cursor are unchanged.
    var reloadToken by remember(account.id) { mutableIntStateOf(0) }
    var page by remember(account.id) { mutableStateOf<AmmunitionHistoryPage?>(null) }
    var loading by remember(account.id) { mutableStateOf(true) }
    var selectedKey by remember(account.id) { mutableStateOf<String?>(null) }
    // An empty string means no detail request is waiting; otherwise it holds the id of the row
    // whose detail is awaited.
    var pendingDetailKey by remember(account.id) { mutableStateOf("") }
    var selectedDetail by remember(account.id) { mutableStateOf<AmmunitionOperationDetail?>(null) }
    var selectedSequence by remember(account.id) { mutableStateOf<Long?>(null) }

    // Applies the filters, returns to the first page and forces a reload.
    fun resetPanel(nextFilters: AmmunitionHistoryFilters = filters) {
        filters = nextFilters
        pageIndex = 0
        pageCursors = listOf(null)
        selectedSequence = null
        reloadToken += 1
    }
    // The effect is keyed on the current cursor value, not on the whole list, so a change of
    // pageIndex alone refetches; any key change cancels the fetch still running.
    LaunchedEffect(
        api, authority, account, allAmmunition, filters, pageCursors[pageIndex], reloadToken,
    ) {
        loading = true
        runCatching {
            api.ammunitionHistory(
                authority, account, allAmmunition, filters,
                pageCursors[pageIndex], 100,
            )
        }.onSuccess {
            page = it
        }.onFailure {
            // Rethrowing lets a superseded fetch end without clearing the page or reporting an
            // error; the replacing run sets loading again.
            if (it is CancellationException) throw it
            page = null
            // The session is detected as invalid only by an exact message match on an
            // IllegalStateException; any other exception becomes a user-facing error.
            if (it is IllegalStateException && it.message == mobileAuthorityInvalidMessage) onSessionInvalid()
            else onError("입출고 이력을 불러오지 못했습니다: ${it.message ?: it.javaClass.simpleName}")
        }
        // Reached after either outcome, which re-enables the controls and shows either the list or
        // the empty notice.
        loading = false
    }
    IoTextField(
        value = keyword,
        onValueChange = { keyword = it.take(100) },
        label = { Text(snapshot.text("keyword", "검색어")) },
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        singleLine = true,
    )
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each choice copies the filters with one field changed and restarts from page 1 through
        // resetPanel.
        HistoryChoice("업무", filters.kind, historyNames, loading, Modifier.weight(1f)) {
            resetPanel(filters.copy(kind = it))
        }
        HistoryChoice("상태", filters.status, historyStatusNames, loading, Modifier.weight(1f)) {
            resetPanel(filters.copy(status = it))
        }
    }
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The keyword is trimmed only when applied, and the text field keeps what was typed.
        Button(
            onClick = { resetPanel(filters.copy(keyword = keyword.trim())) },
            modifier = Modifier.weight(1f),
            enabled = !loading,
            shape = MaterialTheme.shapes.small,
        ) { Text("검색") }
        // Clears the draft keyword as well as every filter, so the field and the query agree
        // again.
        OutlinedButton(
            onClick = { keyword = ""; resetPanel(AmmunitionHistoryFilters()) },
            modifier = Modifier.weight(1f),
            enabled = !loading,
            shape = MaterialTheme.shapes.small,
        ) { Text("초기화") }
    }
    Row(
        Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Button(
            onClick = {
                if (pageIndex > 0) {
                    // The first page's cursor stays null. The changed key then triggers a refetch
                    // of the earlier page.
                    pageIndex -= 1
                }
            },
            modifier = Modifier.weight(1f),
            enabled = pageIndex > 0 && !loading,
            shape = MaterialTheme.shapes.small,
        ) { Text(snapshot.text("previousPage", "이전")) }
        // pageIndex is zero-based, so it is shown plus one.
        Text(
            "${pageIndex + 1}",
            modifier = Modifier.padding(horizontal = 12.dp).background(Color(0xFFF8FAFC), RoundedCornerShape(8.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
        Button(
            onClick = {
                page?.nextCursor?.let {
                    // Cursors past the current page are dropped before appending; at pageIndex 1
                    // with [null, c1, c2], pressing next gives [null, c1, newCursor].
                    pageCursors = pageCursors.take(pageIndex + 1) + it
                    // Moving the index changes the effect's cursor key, which starts the fetch of
                    // the new page.
                    pageIndex += 1
                }
            },
            modifier = Modifier.weight(1f),
            enabled = page?.nextCursor != null && !loading,
            shape = MaterialTheme.shapes.small,
        ) { Text(snapshot.text("nextPage", "다음")) }
    }
    when {
        // Loading is checked first, so rows are hidden and cannot be tapped while a refresh runs.
        loading -> Surface(Modifier.fillMaxWidth(), RoundedCornerShape(8.dp), Color(0xFFF8FAFC)) {
            Row(
                Modifier.padding(18.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.height(18.dp).width(18.dp), strokeWidth = 2.dp)
                Text(snapshot.text("refreshing", "갱신 중"))
            }
        }
        // Since loading starts true, a null page here means the last fetch failed, and it shows
        // the same notice as an empty result.
        page == null -> IoNeutralNotice("입출고 이력이 비어 있습니다.")
        page!!.items.isEmpty() -> IoNeutralNotice("입출고 이력이 비어 있습니다.")
        else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            page!!.items.forEach { row ->
                val rowShape = RoundedCornerShape(8.dp)
                // The selected row gets a 2dp border in full primary colour and is marked selected
                // for accessibility; the others get 1dp at 42% alpha.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { this.selected = selectedKey == row.id }
                        .border(
                            width = if (selectedKey == row.id) 2.dp else 1.dp,
                            color = if (selectedKey == row.id) {
                                DorvoNorColor.Primary
                            } else {
                                DorvoNorColor.Primary.copy(alpha = 0.42f)
                            },
                            shape = rowShape,
                        )
                        .clickable(enabled = !loading) {
                            // The pending id is recorded and the highlight cleared before
                            // launching, so the selection moves only once the detail arrives.
                            pendingDetailKey = row.id
                            selectedKey = null
                            // The scope comes from rememberCoroutineScope, so the request ends if
                            // the panel leaves composition.
                            coroutineScope.launch {
                                runCatching {
                                    api.ammunitionOperationDetail(authority, account, row, snapshot)
                                }.onSuccess {
                                    // If row A is tapped and then row B before A returns,
                                    // pendingDetailKey is B, so A's result is dropped.
                                    if (pendingDetailKey == row.id) {
                                        selectedDetail = it
                                        selectedKey = row.id
                                    }
                                }.onFailure {
                                    // A failed detail reports its message and leaves no row
                                    // selected.
                                    onError(it.message ?: it.javaClass.simpleName)
                                }
                                // Runs after success or failure, which hides the progress bar in
                                // both cases unless a newer request is pending.
                                if (pendingDetailKey == row.id) pendingDetailKey = ""
                            }
                        },
                    shape = rowShape,
                    border = CardDefaults.outlinedCardBorder(),
                ) {
                    Row(
                        Modifier.padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(row.summary, fontWeight = FontWeight.SemiBold)
                            Text(row.subSummary, style = MaterialTheme.typography.bodySmall)
                            Text(
                                row.timestampText,
                                style = MaterialTheme.typography.bodySmall,
                                color = DorvoNorColor.OnSurfaceVariant,
                            )
                        }
                        Surface(
                            color = DorvoNorColor.SurfaceVariant,
                            contentColor = DorvoNorColor.OnSurface,
                            shape = CircleShape,
                        ) {
                            Text(
                                text = row.statusLabel,
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                                style = MaterialTheme.typography.labelMedium,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }
                }
            }
            // The dialog is inside the list branch, so it appears only while the list is shown;
            // the second callback closes it, sets loading immediately and bumps reloadToken to
            // refetch the current page.
            if (selectedDetail != null) {
                MobileAmmunitionDetailDialog(
                    context, selectedDetail!!, api, authority, account,
                    { selectedDetail = null },
                    { selectedDetail = null; loading = true; reloadToken += 1 },
                    onError,
                    onSessionInvalid,
                )
            }
            // The bar shows while a detail request is waiting or a sequence is set; resetPanel
            // clears the sequence.
            if (pendingDetailKey.isNotEmpty() || selectedSequence != null) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        }
    }
}
