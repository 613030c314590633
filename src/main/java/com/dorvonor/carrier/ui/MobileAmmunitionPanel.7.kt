/*
 * Builds the ammunition issue screen's summary card for one field issue and a lazy list of lots to
 * choose from, plus search and paging helpers. Every piece of state lives in MutableState holders
 * passed in, so these functions only read and write them. Picking a lot stores its id and closes
 * the picker, while a search resets a visible-lot counter to 20 and each load-more adds 20.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.R
import com.dorvonor.carrier.data.AmmunitionFieldIssue
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.AmmunitionLotStock
import com.dorvonor.carrier.data.AmmunitionSite
import java.util.Locale

@Composable
internal fun issueSummary(issue: AmmunitionFieldIssue, selectedIssueDetail: MutableState<AmmunitionIssueDetail?>) {
    // The selected detail may be null; then the subtitle shows only the separator and the quantity
    // block is skipped.
    val selectedLot = selectedIssueDetail.value
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(issue.recipient, style = MaterialTheme.typography.titleMedium)
        Text(
            "${selectedLot?.row?.label.orEmpty()} · ${selectedLot?.row?.lotNumber.orEmpty()}",
            style = MaterialTheme.typography.bodySmall
        )
        // Quantities render only when a detail with a row is selected, passed positionally in this
        // order with the final flag fixed to true.
        selectedLot?.row?.let { issued ->
            AmmunitionIssueQuantity(
                issued.issued,
                issued.used,
                issued.returned,
                issued.loss,
                issued.recovered,
                issued.outstanding,
                true
            )
        }
        // The original issue id stays behind a disclosure rather than being shown inline.
        AmmunitionDisclosure("원래 불출 번호") { AmmunitionIdentifier("불출 번호", issue.id) }
    }
}

internal fun LazyListScope.acceptableLots(
    lots: List<AmmunitionLotStock>,
    snapshot: AmmunitionFieldSnapshot,
    site: AmmunitionSite?,
    selectedSiteId: String,
    selectedLotId: MutableState<String>,
    lotPickerOpen: MutableState<Boolean>,
    hasMore: Boolean,
    onLoadMore: () -> Unit
) {
    // Keying by lot id keeps each row's identity across pages and reloads; ids must be unique
    // within lots, since Compose rejects duplicate keys.
    items(lots, key = { it.id }) { lot ->
        val isSelected = lot.id == selectedLotId.value
        // One click records the chosen id and closes the picker together, so a selection always
        // ends the picking step.
        OutlinedButton(
            onClick = {
                selectedLotId.value = lot.id
                lotPickerOpen.value = false
            },
            modifier = Modifier
                .fillMaxWidth()
                .semantics { selected = isSelected }
        ) {
            Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The selected lot shows a check icon in place of the stock glyph.
                    if (isSelected) {
                        Icon(painterResource(R.drawable.ic_workspace_check), null, Modifier.size(20.dp))
                    } else {
                        AmmunitionGlyphIcon(AmmunitionGlyph.STOCK)
                    }
                    Text(lot.label, Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
                }
                Text("제조 로트 ${lot.lotNumber}", style = MaterialTheme.typography.bodySmall)
                // The stored count is the first value of the lot's entry for the selected site,
                // grouped by the Korean locale, so 12345 shows as 12,345; a lot with no entry for
                // that site shows 0.
                Text(
                    "${site?.label.orEmpty()} · " +
                        "보관 ${String.format(Locale.KOREA, "%,d", lot.positions[selectedSiteId]?.first ?: 0)}발",
                    style = MaterialTheme.typography.titleMedium
                )
                // The hold badge appears only when the snapshot reports this lot held at the
                // selected site.
                if (snapshot.isHeld(lot.id, selectedSiteId)) {
                    WorkspaceStatusBadge("이동 보류", WorkspaceStatusTone.WAITING)
                }
            }
        }
    }
    // The load-more row is appended after the lots only while more remain.
    if (hasMore) {
        item {
            TextButton(
                onClick = onLoadMore,
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 8.dp)
            ) { Text("더 보기") }
        }
    }
}

internal fun onSearchChanged(searchQuery: MutableState<String>, visibleAcceptableLots: MutableIntState, query: String) {
    // The query is capped at 100 characters, and the count resets to 20 so each new search starts
    // from the first page.
    searchQuery.value = query.take(100)
    visibleAcceptableLots.intValue = 20
}

internal fun onLoadMore(visibleAcceptableLots: MutableIntState) {
    // Each call widens the count by 20, for example 20 to 40 to 60.
    visibleAcceptableLots.intValue += 20
}
