/*
 * Compose UI for the ammunition workspace once a journal is open. MobileAmmunitionContent creates
 * every shared state holder, such as the busy flag, the field snapshot, stored requests, notes,
 * censuses, the chosen issue and the picked row, site and lot ids. It passes them down to the
 * section composables and helpers, which read and write them directly. A load runs when the
 * journal first appears and again from the refresh button. Most buttons are disabled while busy is
 * true. Sections that need stock data are composed only after a snapshot has loaded. The census
 * section rereads its page whenever the stored request list changes and the running work has
 * finished.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.MainActivitySingletons
import com.dorvonor.carrier.data.AmmunitionCaseDetail
import com.dorvonor.carrier.data.AmmunitionCaseFilters
import com.dorvonor.carrier.data.AmmunitionCaseNotesPage
import com.dorvonor.carrier.data.AmmunitionCasePage
import com.dorvonor.carrier.data.AmmunitionCensusDetail
import com.dorvonor.carrier.data.AmmunitionCensusDraft
import com.dorvonor.carrier.data.AmmunitionCensusList
import com.dorvonor.carrier.data.AmmunitionCensusPage
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.AmmunitionIssueFilters
import com.dorvonor.carrier.data.AmmunitionIssuePage
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionCensus
import com.dorvonor.carrier.data.StoredAmmunitionNote
import com.dorvonor.carrier.data.StoredAmmunitionRequest
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Short handles for the label holders used by the census, issue and case sections below.
 */
private val censusLabels = ComposableSingletonsMobileAmmunitionCensusPanelKt
private val issueLabels = ComposableSingletonsMobileAmmunitionIssuesDialog
private val caseLabels = ComposableSingletons_MobileAmmunitionCasesPanelKt

/**
 * Insertion order is kept, so the mode chips appear in this order. The keys are the mode kinds
 * that the form stores in its mode state. The same map also labels the save button and the kept
 * request cards.
 */
private val ammunitionModeLabels = linkedMapOf(
    "RECEIVE" to "입고",
    "ISSUE" to "불출",
    "USE" to "사용",
    "RETURN" to "반납",
    "LOSS" to "분실 기록",
    "STOCKTAKE" to "실사"
)

/**
 * The ammunition workspace once the journal is open: field stock, approval requests and their
 * stored originals, issues, cases and notes, the operation history and the census. Every state
 * holder lives here and is handed to the helpers of MobileAmmunitionPanel.*.kt, which write them
 * directly.
 */
@Composable
internal fun MobileAmmunitionContent(
    server: ServerConfig,
    account: MobileAccount,
    authority: MobileAuthority,
    journal: MobileAmmunitionJournal
) {
    // The scope is tied to this composition, so coroutines launched from clicks are cancelled when
    // the workspace leaves the screen.
    val scope = rememberCoroutineScope()
    // The API client is rebuilt only when server or account changes, so it keeps the organization
    // and device of the current account identity.
    val api = remember(server, account) { MobileCustodyApi(server, account.identity.organizationId, account.identity.deviceId) }
    // While true, the progress bar shows and most action buttons in every section are disabled.
    val busy = remember { mutableStateOf(false) }
    // Null until a load stores a snapshot. While it is null, the stock, form, issue, case, history
    // and census sections are not composed.
    val snapshot = remember { mutableStateOf<AmmunitionFieldSnapshot?>(null) }
    val requests = remember { mutableStateOf(emptyList<StoredAmmunitionRequest>()) }
    val notes = remember { mutableStateOf(emptyList<StoredAmmunitionNote>()) }
    val censuses = remember { mutableStateOf(emptyList<StoredAmmunitionCensus>()) }
    val chosenIssue = remember { mutableStateOf<AmmunitionIssueDetail?>(null) }
    // An empty string means nothing is picked. rowId is filled from the chosen issue by a
    // SideEffect in the issues section, and siteId and lotId are written by the stock section's
    // chips and lot list.
    val rowId = remember { mutableStateOf("") }
    val siteId = remember { mutableStateOf("") }
    val lotId = remember { mutableStateOf("") }
    // Notice and error are plain messages shown under the heading. Any section holding them may
    // overwrite them.
    val notice = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Keyed on the journal, so the first load runs on entry and again whenever a different journal
    // is passed. The earlier load is cancelled.
    LaunchedEffect(journal) {
        refreshAction(api, authority, account, server, snapshot, journal, notes, censuses, requests, chosenIssue, rowId, siteId, lotId, error, scope, busy, notice)
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("실탄 업무", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            // The refresh button receives the same holders as the initial load, so a manual
            // refresh rewrites the same state.
            refreshIconButton(
                scope, api, authority, account, server, journal, busy, snapshot, notes, censuses, requests,
                chosenIssue, rowId, siteId, lotId, error, notice
            )
        }
        // The progress bar shows for any busy work, not just the refresh.
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        notice.value?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        // Read once so that every branch below sees the same snapshot during this composition.
        val model = snapshot.value
        if (model == null) {
            // Said only once a load has failed, not while the first one runs.
            if (error.value != null) Text("현재 담당자 연결과 거점 재고를 확인하지 못했습니다. ↻로 다시 확인해 주세요.")
        } else {
            // Writes siteId and lotId, which the request form reads to find the lot and its held
            // status.
            AmmunitionStockSection(model, siteId, lotId)
            AmmunitionRequestForm(
                model, scope, api, authority, account, server, journal, busy, snapshot, requests, notes,
                censuses, chosenIssue, rowId, siteId, lotId, notice, error
            )
        }
        // Composed whether or not a snapshot has loaded. It returns early when no requests are
        // kept.
        AmmunitionStoredRequests(
            scope, api, authority, account, server, journal, busy, snapshot, notes, censuses, requests,
            chosenIssue, rowId, siteId, lotId, notice, error
        )
        // Everything below needs the field snapshot.
        if (model != null) {
            AmmunitionIssuesSection(model, scope, api, authority, account, busy, chosenIssue, rowId, error)
            AmmunitionCasesSection(model, scope, api, authority, account, server, journal, busy, snapshot, notes, notice, error)
            HorizontalDivider()
            // Receives busy as a plain value rather than the state, and reports failures by
            // writing the error message.
            MobileAmmunitionHistoryPanel(model, account, authority, api, busy.value) { message -> error.value = message }
            HorizontalDivider()
            AmmunitionCensusSection(
                model, scope, api, authority, account, server, journal, busy, snapshot, notes, censuses,
                requests, chosenIssue, rowId, siteId, lotId, notice, error
            )
        }
    }
}

// Stock of every lot at each of the operator's positions; tapping a lot picks it for the form.
@Composable
private fun AmmunitionStockSection(
    model: AmmunitionFieldSnapshot,
    siteId: MutableState<String>,
    lotId: MutableState<String>
) {
    // The heading detail combines the snapshot name with its count of pending approvals.
    AmmunitionSectionHeading("거점 재고", AmmunitionGlyph.STOCK, "${model.name} · 승인 대기 ${model.pendingTotal}건")
    // One chip per site. A chip is selected when its id equals siteId, so with an empty siteId no
    // chip is selected.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        model.sites.forEach { site ->
            FilterChip(selected = site.id == siteId.value, onClick = { siteId.value = site.id }, label = { Text(site.label) })
        }
    }
    // Null when no site is picked or when the picked id is missing from this snapshot.
    val site = model.sites.firstOrNull { it.id == siteId.value }
    // Handed to acceptableLots, which owns the picker's open state.
    val lotPickerOpen = remember { mutableStateOf(false) }
    // The list starts by showing 20 lots. onLoadMore and onSearchChanged both receive this
    // counter.
    val shownLots = remember { mutableIntStateOf(20) }
    val query = remember { mutableStateOf("") }
    // Typing goes through onSearchChanged, which is also given the shown-lot counter.
    OutlinedTextField(query.value, { onSearchChanged(query, shownLots, it) }, label = searchLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
    // A case-insensitive substring match of the trimmed query against label, caliber or lot
    // number. A blank query matches every lot because contains("") is true. For example, " 5.56 "
    // becomes "5.56" and matches a lot whose caliber is "5.56mm".
    val lots = model.lots.filter { lot -> listOf(lot.label, lot.caliber, lot.lotNumber).any { it.contains(query.value.trim(), ignoreCase = true) } }
    // Capped at 480dp so a long lot list scrolls inside the section instead of stretching the
    // page.
    LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the first shownLots lots are passed, together with whether more exist. For example,
        // 45 matches with 20 shown pass 20 lots and true.
        acceptableLots(
            lots.take(shownLots.intValue), model, site, siteId.value, lotId, lotPickerOpen,
            lots.size > shownLots.intValue
        ) { onLoadMore(shownLots) }
    }
}

/**
 * Form that saves an approval request for the picked lot and site in the chosen mode. Its inputs
 * are local to the form. The shared holders are passed through to submitAmmunitionRequest, which
 * runs inside the shared work runner when the save button is pressed.
 */
@Composable
private fun AmmunitionRequestForm(
    model: AmmunitionFieldSnapshot,
    scope: CoroutineScope,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    server: ServerConfig,
    journal: MobileAmmunitionJournal,
    busy: MutableState<Boolean>,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    requests: MutableState<List<StoredAmmunitionRequest>>,
    notes: MutableState<List<StoredAmmunitionNote>>,
    censuses: MutableState<List<StoredAmmunitionCensus>>,
    chosenIssue: MutableState<AmmunitionIssueDetail?>,
    rowId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>
) {
    // Starts on RECEIVE. Each value is a key of ammunitionModeLabels.
    val mode = remember { mutableStateOf("RECEIVE") }
    val quantity = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    val recipient = remember { mutableStateOf("") }
    // When ticked under RECEIVE, the five new-lot fields appear.
    val newLot = remember { mutableStateOf(false) }
    val sku = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val caliber = remember { mutableStateOf("") }
    val manufacturer = remember { mutableStateOf("") }
    val lotNumber = remember { mutableStateOf("") }
    val receiptReference = remember { mutableStateOf("") }
    // Handed to LotHoldCard together with the mode, busy and section states.
    val casesRequester = remember { androidx.compose.foundation.relocation.BringIntoViewRequester() }
    val section = remember { mutableStateOf("REQUEST") }
    // The heading glyph follows the chosen mode.
    AmmunitionSectionHeading("승인 요청", ammunitionActionGlyph(mode.value), "다른 책임자가 승인하면 원장에 반영됩니다.")
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Changing the mode goes through onActionSelected, which is also given the quantity and
        // reason states.
        ammunitionModeLabels.forEach { (kind, label) ->
            FilterChip(selected = mode.value == kind, onClick = { onActionSelected(mode, quantity, reason, kind) }, label = { Text(label) })
        }
    }
    // Shown only when the snapshot reports the picked lot as held at the picked site.
    if (model.isHeld(lotId.value, siteId.value)) LotHoldCard(scope, casesRequester, mode, busy, section)
    // The quantity passes through onFourDigitChange rather than being written directly.
    OutlinedTextField(quantity.value, { onFourDigitChange(quantity, it) }, label = { QuantityLabel(mode) }, singleLine = true, modifier = Modifier.fillMaxWidth())
    OutlinedTextField(reason.value, { onLongTextChange(reason, it) }, label = reasonLabel, modifier = Modifier.fillMaxWidth())
    // LOSS and STOCKTAKE have no branch here, so they add no fields beyond quantity and reason.
    when (mode.value) {
        "RECEIVE" -> {
            Row(Modifier.toggleable(newLot.value, onValueChange = { newLot.value = it }), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(newLot.value, null)
                newInboundLabel()
            }
            if (newLot.value) {
                OutlinedTextField(description.value, { onShortTextChange(description, it) }, label = itemNameLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(sku.value, { onShortTextChange(sku, it) }, label = itemCodeLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(caliber.value, { onShortTextChange(caliber, it) }, label = typeGradeLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(manufacturer.value, { onShortTextChange(manufacturer, it) }, label = supplierLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(lotNumber.value, { onShortTextChange(lotNumber, it) }, label = productLoadLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
            }
            OutlinedTextField(receiptReference.value, { onShortTextChange(receiptReference, it) }, label = inboundNoLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        "ISSUE" -> OutlinedTextField(recipient.value, { onShortTextChange(recipient, it) }, label = managerLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
        "USE", "RETURN" -> chosenIssue.value?.let { detail ->
            issueSummary(detail.row.fieldIssue(), chosenIssue)
        } ?: Text("아래 불출 기록에서 처리할 불출을 선택해 주세요.")
    }
    // The held flag, chosen issue and lot are read when the button is pressed, so they reflect the
    // current picks.
    Button(
        onClick = {
            submitApprovalRequest({ block -> work(scope, busy, error, notice, snapshot, block) }) {
                // The issue is null when none is chosen. The lot is null when lotId matches no lot
                // in the snapshot.
                submitAmmunitionRequest(
                    model.isHeld(lotId.value, siteId.value),
                    chosenIssue.value?.row?.fieldIssue(),
                    model.lots.firstOrNull { it.id == lotId.value },
                    snapshot, siteId, quantity, mode, reason, recipient, newLot, sku, description, caliber,
                    manufacturer, lotNumber, receiptReference, journal, requests, api, account, server,
                    authority, notes, censuses, chosenIssue, rowId, lotId, notice
                )
            }
        },
        enabled = !busy.value,
        modifier = Modifier.fillMaxWidth()
    ) { SaveRequestLabel(ammunitionModeLabels, mode) }
}

// The originals kept on this device with their server results, plus the dialogs their actions open.
@Composable
private fun AmmunitionStoredRequests(
    scope: CoroutineScope,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    server: ServerConfig,
    journal: MobileAmmunitionJournal,
    busy: MutableState<Boolean>,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    notes: MutableState<List<StoredAmmunitionNote>>,
    censuses: MutableState<List<StoredAmmunitionCensus>>,
    requests: MutableState<List<StoredAmmunitionRequest>>,
    chosenIssue: MutableState<AmmunitionIssueDetail?>,
    rowId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>
) {
    // These remembers run before the early return below, so their values survive while the request
    // list is empty.
    val reconcileTarget = remember { mutableStateOf<StoredAmmunitionRequest?>(null) }
    // A non-null value opens the dialog that asks whether to check the original request's server
    // result.
    val pendingReceiptCheck = remember { mutableStateOf<StoredAmmunitionRequest?>(null) }
    // The cancel dialog needs both this target and the open flag below. The approved flag holds
    // its confirmation tick.
    val confirmTarget = remember { mutableStateOf<StoredAmmunitionRequest?>(null) }
    val confirmDialogOpen = remember { mutableStateOf(false) }
    val approved = remember { mutableStateOf(false) }
    // With no kept requests, the section draws nothing.
    if (requests.value.isEmpty()) return
    AmmunitionSectionHeading("이 기기에 보관한 요청", AmmunitionGlyph.HISTORY)
    // The history row appears only while at least one kept request has no receipt.
    if (requests.value.any { it.receipt == null }) historyRow()
    for (request in requests.value) {
        // The stored body is parsed on every composition. getJSONObject and getString throw
        // JSONException when "action" or its "kind" is missing.
        val body = JSONObject(request.original.requestBody)
        val action = body.getJSONObject("action")
        // The item count is the length of "items" if present, otherwise "quantity", then
        // "countedQuantity", then 0. For example, {"countedQuantity":12} yields optInt("quantity",
        // 12), which is 12.
        val count = if (action.has("items")) action.getJSONArray("items").length() else action.optInt("quantity", action.optInt("countedQuantity"))
        OutlinedCard(Modifier.fillMaxWidth()) {
            // Each card receives all three dialog targets and the open flag, so its buttons open
            // the dialogs drawn after the loop.
            requestCardContent(
                request, scope, api, authority, account, journal, server, snapshot.value, false,
                action.getString("kind"), action.optJSONObject("workUnit"), ammunitionModeLabels, count, action,
                busy, snapshot, notes, censuses, requests, chosenIssue, rowId, siteId, lotId, notice, error,
                reconcileTarget, pendingReceiptCheck, confirmTarget, confirmDialogOpen
            )
        }
    }
    // Confirming clears the target before starting reviseRequestWork, so the dialog closes at
    // once. Dismissing only clears the target.
    pendingReceiptCheck.value?.let { request ->
        AlertDialog(
            onDismissRequest = { pendingReceiptCheck.value = null },
            title = { Text("원래 요청의 서버 결과를 확인할까요?") },
            text = { AmmunitionIdentifier("원래 요청 번호", request.original.commandId) },
            confirmButton = {
                TextButton(onClick = {
                    pendingReceiptCheck.value = null
                    reviseRequestWork(request, api, authority, account, journal, server, snapshot, notes, censuses, requests, chosenIssue, rowId, siteId, lotId, notice, error, scope, busy)
                }, content = originalConfirmLabel)
            },
            dismissButton = { TextButton(onClick = { pendingReceiptCheck.value = null }, content = keepLabel) }
        )
    }
    // Tapping outside does nothing while busy, so the dialog stays open during a running
    // submission.
    reconcileTarget.value?.let { request ->
        AlertDialog(
            onDismissRequest = { if (!busy.value) reconcileTarget.value = null },
            title = replaceText,
            text = longNote,
            confirmButton = {
                SubmitRequestButton(scope, api, account, request, journal, server, authority, busy, reconcileTarget, requests, error, snapshot, notes, censuses, chosenIssue, rowId, siteId, lotId, notice)
            },
            dismissButton = { ClearRequestButton(busy, reconcileTarget) }
        )
    }
    // Read once so the check and the dialog content use the same request.
    val target = confirmTarget.value
    if (confirmDialogOpen.value && target != null) {
        // Dismissing resets the target, the open flag and the tick together.
        AlertDialog(
            onDismissRequest = { confirmDialogOpen.value = false; confirmTarget.value = null; approved.value = false },
            title = cancelQuestion,
            text = { RequestNoticeRow(target, approved) },
            confirmButton = {
                SubmitButton(scope, target, journal, server, account, api, authority, approved, busy, confirmTarget, notice, error, snapshot, requests, notes, censuses, chosenIssue, rowId, siteId, lotId)
            },
            dismissButton = { CancelRequestButton(confirmTarget) }
        )
    }
    // The dialog's own buttons clear the target; the open flag follows it.
    if (confirmTarget.value == null && confirmDialogOpen.value) {
        // The tick is reset as well, so the next cancel dialog opens unticked.
        confirmDialogOpen.value = false
        approved.value = false
    }
}

/**
 * Browses issues from the server, shows one with its original identifiers, and lets the user
 * choose it for the USE and RETURN modes of the request form. The list reads only while it is
 * open. The chosen issue is shared with the form through chosenIssue and mirrored into rowId.
 */
@Composable
private fun AmmunitionIssuesSection(
    model: AmmunitionFieldSnapshot,
    scope: CoroutineScope,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    busy: MutableState<Boolean>,
    chosenIssue: MutableState<AmmunitionIssueDetail?>,
    rowId: MutableState<String>,
    error: MutableState<String?>
) {
    // True while the list is open. Only then does the effect below read from the server.
    val open = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf<AmmunitionIssuePage?>(null) }
    val filters = remember { mutableStateOf(AmmunitionIssueFilters()) }
    val searchText = remember { mutableStateOf("") }
    // A counter that only the reload button increments. Each change restarts the read.
    val reads = remember { mutableIntStateOf(0) }
    // Passed to each page load and then replaced by that page's snapshotAt value.
    val anchor = remember { mutableStateOf(0L) }
    // Holds the id of a row whose detail is loading. While set, every row is disabled.
    val selecting = remember { mutableStateOf<String?>(null) }
    val viewed = remember { mutableStateOf<AmmunitionIssueDetail?>(null) }
    AmmunitionSectionHeading("불출 기록", AmmunitionGlyph.ISSUE)
    OutlinedButton(onClick = { open.value = true }, enabled = !busy.value, content = issueHistoryLabel)
    // Opening the list, a search and its reload button read it again from the server.
    LaunchedEffect(open.value, filters.value, reads.intValue) {
        // Closing keeps the last page in memory but stops reading.
        if (!open.value) return@LaunchedEffect
        try {
            page.value = withContext(Dispatchers.IO) { loadIssuePage(api, authority, account, null, model, filters, anchor) }
            page.value?.let { anchor.value = it.snapshotAt }
        } catch (cause: kotlinx.coroutines.CancellationException) {
            throw cause
        } catch (cause: Exception) {
            // Any other failure is turned into the error message, and the previous page stays
            // shown.
            failed({ error.value = it }, error, cause)
        }
    }
    if (open.value) {
        // Typing only edits the text. The search is applied by the button below.
        OutlinedTextField(searchText.value, { onShortTextChange(searchText, it) }, label = issueLabels.`lambda-3`, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Increments the read counter, which is one of the effect's keys.
            TextButton(onClick = { reads.intValue += 1 }, enabled = !busy.value) { issueLabels.`lambda-1`(); MainActivitySingletons.reloadButtonLabel(this) }
            // Closing also leaves the detail view, so reopening starts at the list.
            TextButton(onClick = { open.value = false; viewed.value = null }) { issueLabels.`lambda-2`(); closeButtonLabel(this) }
        }
        // The trimmed text becomes the filter query. If the copy equals the current filters, the
        // effect keys do not change and no new read starts.
        OutlinedButton(onClick = { filters.value = filters.value.copy(query = searchText.value.trim()) }, enabled = !busy.value, content = issueLabels.`lambda-4`)
        val shown = viewed.value
        // Without a viewed issue the list shows. With one, the detail view replaces it.
        if (shown == null) {
            val rows = page.value?.rows.orEmpty()
            // Rows are disabled while busy or while one row's detail is being selected.
            @Suppress("UNCHECKED_CAST")
            val itemContent = MobileAmmunitionIssuesItems4(
                rows, busy.value || selecting.value != null, scope, api, authority, account, model,
                { message -> error.value = message }, selecting, error, viewed
            ) as @Composable LazyItemScope.(Int) -> Unit
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The empty-result message appears only after a page has loaded with no rows, not
                // before the first read.
                if (page.value != null && rows.isEmpty()) item(content = issueLabels.`lambda-7`)
                items(rows.size, itemContent = itemContent)
            }
        } else {
            ProvideTextStyle(MaterialTheme.typography.titleMedium, issueLabels.`lambda-10`)
            issueSummary(shown.row.fieldIssue(), viewed)
            AmmunitionIssueIdentifiers(shown)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Choosing stores the issue for the request form, then leaves the detail view and
                // closes the list.
                Button(onClick = { chosenIssue.value = shown; viewed.value = null; open.value = false }, enabled = !busy.value, content = issueLabels.`lambda-8`)
                OutlinedButton(onClick = { viewed.value = null }, content = issueLabels.`lambda-9`)
            }
        }
    }
    // The block runs only while an issue is chosen. Clearing chosenIssue therefore leaves rowId
    // holding the last chosen row id.
    chosenIssue.value?.let { detail ->
        SideEffect { rowId.value = detail.row.id }
        // The chosen issue stays summarised here even when the list is closed.
        Text("선택한 불출 · ${detail.row.recipient} · 미처리 ${detail.row.outstanding}발", style = MaterialTheme.typography.bodyMedium)
    }
}

// The issue's original identifiers, searched and shown twenty a page; a new page is brought into view from its first.
@Composable
private fun AmmunitionIssueIdentifiers(detail: AmmunitionIssueDetail) {
    // The query and page index are keyed on the row id, so opening another issue resets both.
    val query = remember(detail.row.id) { mutableStateOf("") }
    val pageIndex = remember(detail.row.id) { mutableIntStateOf(0) }
    // Attached to the first identifier on the current page so that a page change can bring it into
    // view.
    val firstIdentifier = remember { BringIntoViewRequester() }
    // The search is a case-insensitive substring match on the trimmed query.
    val matching = detail.originalItemIds.filter { it.contains(query.value.trim(), ignoreCase = true) }
    // Twenty ids per page. For example, 45 matches on page 2 drop 40 and show the last 5.
    val visibleIds = matching.drop(pageIndex.intValue * 20).take(20)
    // Runs on entry and on each page change.
    LaunchedEffect(pageIndex.intValue) { scrollToFirstVisibleIdentifier(visibleIds, firstIdentifier) }
    // Every edit jumps back to the first page, so a narrower result is never shown past its end.
    OutlinedTextField(query.value, { onShortTextChange(query, it); pageIndex.intValue = 0 }, label = issueLabels.`lambda-11`, singleLine = true, modifier = Modifier.fillMaxWidth())
    visibleIds.forEachIndexed { index, id ->
        Text(id, if (index == 0) Modifier.bringIntoViewRequester(firstIdentifier) else Modifier, style = MaterialTheme.typography.bodySmall)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Previous is disabled on the first page.
        TextButton(onClick = { pageIndex.intValue -= 1 }, enabled = pageIndex.intValue > 0, content = issueLabels.`lambda-12`)
        // Next stays enabled while a later page has ids. With 45 matches, page 1 checks 40 < 45
        // and is enabled, and page 2 checks 60 < 45 and is disabled. With exactly 40 matches, page
        // 1 is disabled.
        TextButton(onClick = { pageIndex.intValue += 1 }, enabled = (pageIndex.intValue + 1) * 20 < matching.size, content = issueLabels.`lambda-13`)
    }
}

/**
 * Lists difference cases, opens one with its notes, and composes notes for it. A counter bumped
 * after each saved note or by the user rereads both the case list and the open case's notes.
 * Stored notes are also listed for lookup, resend or closing, and closing goes through a
 * confirmation dialog.
 */
@Composable
private fun AmmunitionCasesSection(
    model: AmmunitionFieldSnapshot,
    scope: CoroutineScope,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    server: ServerConfig,
    journal: MobileAmmunitionJournal,
    busy: MutableState<Boolean>,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    notes: MutableState<List<StoredAmmunitionNote>>,
    notice: MutableState<String?>,
    error: MutableState<String?>
) {
    val page = remember { mutableStateOf<AmmunitionCasePage?>(null) }
    val filters = remember { mutableStateOf(AmmunitionCaseFilters()) }
    // The anchors are passed to the case and note fetches respectively.
    val anchor = remember { mutableStateOf(0L) }
    val notesAnchor = remember { mutableStateOf(0L) }
    val selected = remember { mutableStateOf<AmmunitionCaseDetail?>(null) }
    val selecting = remember { mutableStateOf<String?>(null) }
    val casePageNotes = remember { mutableStateOf<AmmunitionCaseNotesPage?>(null) }
    // Incremented after a note is saved or when the user asks for the latest notes. It rereads
    // both the case list and the selected case's notes.
    val noteVersion = remember { mutableIntStateOf(0) }
    val selectedNote = remember { mutableStateOf<StoredAmmunitionNote?>(null) }
    // The confirmation tick for the note-closing dialog, reset each time a note is chosen.
    val confirmed = remember { mutableStateOf(false) }
    val open = remember { mutableStateOf(false) }
    val searchText = remember { mutableStateOf("") }
    val reads = remember { mutableIntStateOf(0) }
    // A shared callback that writes unavailability messages into the error state.
    val onUnavailable: (String) -> Unit = { message -> error.value = message }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        AmmunitionGlyphIcon(AmmunitionGlyph.CASE, tint = MaterialTheme.colorScheme.primary)
        ProvideTextStyle(MaterialTheme.typography.titleMedium, caseLabels.casesTitle)
    }
    OutlinedButton(onClick = { open.value = true }, enabled = !busy.value, content = diffViewLabel)
    // Opening, a search, "최신 조사 조회" and a saved note read the cases again, so their note counts follow.
    LaunchedEffect(open.value, filters.value, reads.intValue, noteVersion.intValue) {
        // launchCatching runs in this effect's own scope, so a key change cancels the pending
        // read. It clears the error before fetching.
        if (open.value) launchCatching(error) { page.value = withContext(Dispatchers.IO) { fetchCasePage(api, authority, account, null, model, filters, anchor) } }
    }
    if (open.value) {
        OutlinedTextField(searchText.value, { onShortTextChange(searchText, it) }, label = caseLabels.caseSearchLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { filters.value = filters.value.copy(query = searchText.value.trim()) }, enabled = !busy.value, content = caseLabels.searchCasesLabel)
            OutlinedButton(onClick = { reads.intValue += 1 }, enabled = !busy.value, content = caseLabels.readLatestCasesLabel)
        }
    }
    // Rows are drawn whenever a page has loaded, whether or not the list is open.
    page.value?.rows?.forEach { row ->
        OutlinedButton(onClick = {
            selecting.value = row.id
            scope.launchCatching(error) { selectCaseDetail(api, authority, account, row, model, selected, onUnavailable, error, selecting) }
        }, enabled = !busy.value && selecting.value == null, modifier = Modifier.fillMaxWidth()) {
            Text("${row.label} · ${row.positionLabel} · 차이 ${row.difference}발 · 노트 ${row.notesTotal}건")
        }
    }
    selected.value?.let { detail ->
        LaunchedEffect(detail.row.id, noteVersion.intValue) {
            // Cleared first so that the previous case's notes are not shown under a new case.
            casePageNotes.value = null
            try {
                casePageNotes.value = withContext(Dispatchers.IO) { fetchCaseDetailNotes(api, authority, account, detail.row, null, model, notesAnchor) }
            } catch (cause: kotlinx.coroutines.CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // Failures are reported through the shared callback and the error state. The notes
                // then stay null.
                failed(onUnavailable, error, cause)
            }
        }
        Text("${detail.row.label} · 제조 로트 ${detail.row.lotNumber}", style = MaterialTheme.typography.titleSmall)
        Text("전산 ${detail.row.system}발 · 실물 ${detail.row.counted}발 · 남은 차이 ${detail.row.remaining}발 · ${detail.row.reason}")
        casePageNotes.value?.notes?.forEach { note -> Text("${note.author} · ${note.text}", style = MaterialTheme.typography.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Bumping the counter rereads both these notes and the case list, because the counter
            // is a key of both effects.
            OutlinedButton(onClick = { noteVersion.intValue += 1 }, enabled = !busy.value, content = caseLabels.readLatestNotesLabel)
            OutlinedButton(onClick = { selected.value = null }, content = caseLabels.closeCaseDetailLabel)
        }
        MobileAmmunitionNoteComposer(
            model, detail.row, account, api, journal, busy.value,
            {
                // After a save, the stored notes for this server and account are reread from the
                // journal on the IO dispatcher.
                notes.value = withContext(Dispatchers.IO) { journal.notesForAccount(server.baseUrl, account) }
            },
            { noteVersion.intValue += 1 },
            onUnavailable
        )
    }
    // Lists the notes kept in the journal. Choosing to close one resets the tick and opens the
    // dialog below.
    MobileAmmunitionNoteRecoveryPanel(
        notes.value, busy.value,
        onLookup = { note -> noteLookup(api, authority, account, journal, server, notes, snapshot, notice, scope, busy, error, note) },
        onResend = { note -> mobileAmmunitionContentNoteResend(api, account, journal, server, notes, snapshot, notice, scope, busy, error, note) },
        onClose = { note -> confirmed.value = false; selectedNote.value = note }
    )
    // The dialog stays until a note action or dismissal clears selectedNote. Outside dismissal
    // goes through clearNoteIfIdle.
    selectedNote.value?.let { note ->
        AlertDialog(
            onDismissRequest = { clearNoteIfIdle(busy, selectedNote) },
            title = noteQuestion,
            text = { NoteDetailContent(note, confirmed) },
            confirmButton = { SubmitNoteButton(scope, journal, server, account, note, api, busy, confirmed, selectedNote, notes, snapshot, error, notice) },
            dismissButton = { ClearNoteButton(busy, selectedNote) }
        )
    }
}

// Launches a one-off load whose failure is shown as the error message.
private fun CoroutineScope.launchCatching(error: MutableState<String?>, block: suspend () -> Unit) {
    launch {
        // Clearing first removes a stale message, and a failure below sets a new one.
        error.value = null
        try {
            block()
        } catch (cause: kotlinx.coroutines.CancellationException) {
            // Cancellation passes through so that the caller's scope can stop the job.
            throw cause
        } catch (cause: Exception) {
            failed({ message -> error.value = message }, error, cause)
        }
    }
}

/**
 * Manages full stocktake censuses: listing sessions, starting one, preparing units while
 * capturing, requesting unit counts, and closing or aborting. Actions run through the shared work
 * runner and end by rereading the selected session's first page and the session list. currentModel
 * always holds the latest snapshot so that suspended work reads current data. Requests resent
 * elsewhere trigger a reread once the busy flag clears.
 */
@Composable
private fun AmmunitionCensusSection(
    model: AmmunitionFieldSnapshot,
    scope: CoroutineScope,
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    server: ServerConfig,
    journal: MobileAmmunitionJournal,
    busy: MutableState<Boolean>,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    notes: MutableState<List<StoredAmmunitionNote>>,
    censuses: MutableState<List<StoredAmmunitionCensus>>,
    requests: MutableState<List<StoredAmmunitionRequest>>,
    chosenIssue: MutableState<AmmunitionIssueDetail?>,
    rowId: MutableState<String>,
    siteId: MutableState<String>,
    lotId: MutableState<String>,
    notice: MutableState<String?>,
    error: MutableState<String?>
) {
    // The session list, read together with the page by reloadPage.
    val list = remember { mutableStateOf<AmmunitionCensusList?>(null) }
    val includeClosed = remember { mutableStateOf(false) }
    // The selected session id. While empty, reloadPage reads only the list.
    val selectedId = remember { mutableStateOf("") }
    val unitNumber = remember { mutableStateOf<Int?>(null) }
    // The unit number and its trail are reset through choose and passed to the start and capture
    // helpers.
    val unitsTrail = remember { mutableStateOf(emptyList<Int>()) }
    val newMode = remember { mutableStateOf(false) }
    val startReason = remember { mutableStateOf("") }
    val startConfirmed = remember { mutableStateOf(false) }
    val page = remember { mutableStateOf<AmmunitionCensusPage?>(null) }
    val detail = remember { mutableStateOf<AmmunitionCensusDetail?>(null) }
    val preparing = remember { mutableStateOf(false) }
    // Handed to both the dispose effect and captureCensusLoop.
    val stop = remember { mutableStateOf(false) }
    val countText = remember { mutableStateOf("") }
    val countReason = remember { mutableStateOf("") }
    val endReason = remember { mutableStateOf("") }
    val abortAsked = remember { mutableStateOf(false) }
    val contextId = remember { mutableStateOf("") }
    val showContextDialog = remember { mutableStateOf(false) }
    // Rewritten on every composition, so suspended work started earlier reads the newest snapshot
    // through this state.
    val currentModel = remember { mutableStateOf<AmmunitionFieldSnapshot?>(model) }
    currentModel.value = model
    // Keyed on Unit, so it is set up once when the section enters composition and disposed when it
    // leaves.
    DisposableEffect(Unit) { StopCensusOnDispose(stop) }
    // Every census draft is submitted with the shared holders, so results land in the same state
    // as other work.
    val onCensus: suspend (AmmunitionCensusDraft) -> Unit = { draft ->
        submitCensus(draft, snapshot, journal, server, account, censuses, api, authority, notes, requests, chosenIssue, rowId, siteId, lotId)
    }
    // Census actions use the same runner as the rest of the workspace, so they set busy and report
    // through error and notice.
    val censusWork: (suspend () -> Unit) -> Unit = { block -> work(scope, busy, error, notice, snapshot, block) }
    // The page is read first, always from index 0, and only when a session is selected. The list
    // is read afterwards, honouring includeClosed.
    val reloadPage: suspend () -> Unit = {
        if (selectedId.value.isNotEmpty()) {
            page.value = withContext(Dispatchers.IO) { nextPage(api, authority, account, selectedId.value, 0, currentModel) }
        }
        list.value = withContext(Dispatchers.IO) { nextList(api, authority, account, null, includeClosed, currentModel) }
    }
    // A count resent from the kept requests ("원문 재시도") is sent outside this section: once the work
    // that changed them ends, the page shown is read again.
    LaunchedEffect(requests.value) {
        // Suspends until no work is running, so the reread sees the state left by the resend.
        snapshotFlow { busy.value }.first { !it }
        // Rereads only when a session page is shown. A failure is swallowed here.
        if (page.value != null) runCatching { reloadPage() }
    }
    AmmunitionSectionHeading("전체 실사", AmmunitionGlyph.STOCKTAKE)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Rereads the selected page and the list without other changes.
        OutlinedButton(onClick = { censusWork { reloadPage() } }, enabled = !busy.value, content = censusLabels.recheckCensusStatusLabel)
        OutlinedButton(onClick = { newMode.value = true }, enabled = !busy.value, content = censusLabels.newCensusLabel)
    }
    // Choosing a row selects that session through choose, which also receives the unit fields and
    // new-mode flag, and then rereads.
    list.value?.rows?.forEach { census ->
        OutlinedButton(onClick = {
            choose(selectedId, unitNumber, unitsTrail, newMode, census.sessionId)
            censusWork { reloadPage() }
        }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
            // A census with an empty description is labelled by its lot id.
            Text("${census.description.ifEmpty { census.lotId }} · ${census.status} · 단위 ${census.unitCount}")
        }
    }
    // The start form appears after the new-census button is pressed.
    if (newMode.value) {
        OutlinedTextField(startReason.value, { onLongTextChange(startReason, it) }, label = censusLabels.startReasonLabel, modifier = Modifier.fillMaxWidth())
        Row(Modifier.toggleable(startConfirmed.value, onValueChange = { startConfirmed.value = it }), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(startConfirmed.value, null)
            censusLabels.confirmScopeLabel(this)
        }
        // Enabled only once the scope is confirmed and a non-blank reason is typed. The reread
        // follows only if submitStart returns normally.
        Button(onClick = {
            censusWork {
                submitStart(onCensus, currentModel, lotId, siteId, startReason, selectedId, unitNumber, unitsTrail, newMode, startConfirmed)
                reloadPage()
            }
        }, enabled = !busy.value && startConfirmed.value && startReason.value.isNotBlank(), content = censusLabels.startCensusLabel)
    }
    page.value?.let { current ->
        val census = current.census
        // A one-line summary of the session's status and quantities.
        Text("실사 ${census.status} · 전산 ${census.systemQuantity}발 · 준비 ${census.capturedQuantity}발 · 단위 ${census.unitCount} · 승인 ${census.approvedUnitCount}", style = MaterialTheme.typography.bodyMedium)
        if (census.status == "CAPTURING") {
            // The range-preparation loop runs only while the session is CAPTURING. After the loop
            // returns, preparing is cleared and the page is reread.
            Button(onClick = {
                censusWork {
                    @Suppress("UNCHECKED_CAST")
                    captureCensusLoop(onCensus, preparing, stop, unitNumber, unitsTrail, page, currentModel as androidx.compose.runtime.State<AmmunitionFieldSnapshot>, api, authority, account)
                    preparing.value = false
                    reloadPage()
                }
            }, enabled = !busy.value) { Text("실사 범위 준비") }
        }
        // A unit shows its counted quantity when counted. Otherwise it shows the pending-approval
        // label when pendingCount is above 0, or the not-entered label.
        current.units.forEach { unit ->
            OutlinedButton(onClick = {
                unitNumber.value = unit.unitNumber
                censusWork { detail.value = withContext(Dispatchers.IO) { nextDetail(api, authority, account, census.sessionId, unit.unitNumber, currentModel) } }
            }, enabled = !busy.value, modifier = Modifier.fillMaxWidth()) {
                Text("단위 ${unit.unitNumber} · 전산 ${unit.systemQuantity}발 · " + (unit.count?.let { "실물 ${it.countedQuantity}발" } ?: if (unit.pendingCount > 0) "승인 대기" else "미입력"))
            }
        }
        // A detail left from another session is ignored, so counts always apply to the session
        // shown.
        detail.value?.takeIf { it.census.sessionId == census.sessionId }?.let { active ->
            OutlinedTextField(countText.value, { onFourDigitChange(countText, it) }, label = censusLabels.countedQuantityLabel, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(countReason.value, { onLongTextChange(countReason, it) }, label = censusLabels.countReasonLabel, modifier = Modifier.fillMaxWidth())
            // Enabled only with a count and a non-blank reason. requireNotNull throws inside the
            // work when the text is not an Int.
            Button(onClick = {
                censusWork {
                    submitCount({ draft ->
                        submitAmmunitionDraft(draft, snapshot, journal, server, account, requests, api, authority, notes, censuses, chosenIssue, rowId, siteId, lotId)
                    }, active, requireNotNull(countText.value.toIntOrNull()), countReason.value, currentModel)
                    // The form clears only after submitCount returns normally.
                    detail.value = null
                    countText.value = ""
                    countReason.value = ""
                    reloadPage()
                }
            }, enabled = !busy.value && countText.value.isNotEmpty() && countReason.value.isNotBlank(), content = censusLabels.requestCountApprovalLabel)
        }
        // The end reason field is offered while the session can still be closed or aborted.
        if (census.status == "READY_TO_CLOSE" || census.status == "CAPTURING" || census.status == "COUNTING") {
            OutlinedTextField(endReason.value, { onLongTextChange(endReason, it) }, label = censusLabels.closeOrAbortReasonLabel, modifier = Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Close is enabled only in READY_TO_CLOSE.
                Button(onClick = {
                    censusWork {
                        submitEnd(onCensus, census, current.canEnd, currentModel, endReason)
                        endReason.value = ""
                        reloadPage()
                    }
                }, enabled = !busy.value && census.status == "READY_TO_CLOSE" && endReason.value.isNotBlank(), content = censusLabels.closeCensusLabel)
                // Abort is enabled only in CAPTURING or COUNTING, and only with a reason. It opens
                // a confirmation first.
                OutlinedButton(onClick = { abortAsked.value = true }, enabled = !busy.value && census.status != "READY_TO_CLOSE" && endReason.value.isNotBlank(), content = censusLabels.abortCensusLabel)
            }
        }
        // Confirming closes the dialog before the abort work starts. Dismissing keeps the session
        // running.
        if (abortAsked.value) {
            AlertDialog(
                onDismissRequest = { abortAsked.value = false },
                title = censusLabels.abortCensusTitle,
                text = censusLabels.abortCensusText,
                confirmButton = {
                    TextButton(onClick = {
                        abortAsked.value = false
                        censusWork {
                            @Suppress("UNCHECKED_CAST")
                            abortCensus(onCensus, census, current.canEnd, currentModel as androidx.compose.runtime.State<AmmunitionFieldSnapshot>, endReason)
                            endReason.value = ""
                            reloadPage()
                        }
                    }, content = censusLabels.keepAndAbortLabel)
                },
                dismissButton = { TextButton(onClick = { abortAsked.value = false }, content = censusLabels.continueCensusLabel) }
            )
        }
    }
    // Receives contextId and showContextDialog so that it can ask this section to open a given
    // session.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AmmunitionCensusContent(
            scope, journal, server, account, api, authority, censuses, busy, snapshot, notes, requests,
            chosenIssue, rowId, siteId, lotId, notice, error, contextId, showContextDialog
        )
    }
    // The effect exists only while the flag is set.
    if (showContextDialog.value) {
        // Keyed on the requested id, it selects that session and clears the flag.
        LaunchedEffect(contextId.value) {
            choose(selectedId, unitNumber, unitsTrail, newMode, contextId.value)
            showContextDialog.value = false
            // The reread goes through the composition-level scope handed to work rather than this
            // effect's scope.
            censusWork { reloadPage() }
        }
    }
}
