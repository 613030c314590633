/*
 * Compose labels, input handlers and a hold card for an ammunition form, all working on
 * MutableState objects the caller owns and passes in. Labels read that state when they compose,
 * handlers write trimmed input back into it, and the hold card's button changes the shown section
 * and then scrolls it into view.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RowScope.LotMoreLabel(lots: List<*>, shownLotCount: MutableIntState) {
    // Only the list's size is read; 3 shown of 10 lots renders as 3/10.
    Text("로트 더 보기 · " + shownLotCount.intValue + "/" + lots.size + "건")
}

fun openControls(controlsOpen: MutableState<Boolean>) {
    controlsOpen.value = true
}

// Free-text fields are capped at 200 characters.
fun onLongTextChange(field: MutableState<String>, it: String) {
    field.value = it.take(200)
}

fun onShortTextChange(field: MutableState<String>, it: String) {
    // Longer input is cut to its first 96 characters, not rejected.
    field.value = it.take(96)
}

// Keeps only digits, at most four of them.
fun onFourDigitChange(field: MutableState<String>, it: String) {
    // Filtering runs before the cap, so 1a2b345 becomes 1234.
    field.value = it.filter { c -> c.isDigit() }.take(4)
}

@Composable
internal fun LotHoldCard(
    scope: CoroutineScope,
    casesRequester: BringIntoViewRequester,
    mode: MutableState<String>,
    busy: MutableState<Boolean>,
    section: MutableState<String>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        AmmunitionSectionHeading("이 로트·거점 이동 보류", AmmunitionGlyph.CASE)
        // Only the exact mode USE gets the first message; every other mode gets the second.
        Text(
            if (mode.value == "USE") "이미 불출된 실탄의 사용 기록은 남길 수 있습니다."
            else "입고·불출·반납·새 실사 요청이 보류됩니다.",
            style = MaterialTheme.typography.bodySmall,
        )
        // Disabled while busy, so the section can't be switched during running work.
        TextButton(
            onClick = {
                // Switch to the cases section and scroll it into view.
                section.value = "CASES"
                scope.launch { casesRequester.bringIntoView() }
            },
            modifier = Modifier.heightIn(min = 48.dp),
            enabled = !busy.value,
        ) {
            Text("케이스로 이동")
        }
    }
}

@Composable
internal fun QuantityLabel(mode: MutableState<String>) {
    // Only STOCKTAKE allows zero, since a count can be empty.
    Text(if (mode.value == "STOCKTAKE") "실제로 센 수량 · 0~5,000발" else "이번 수량 · 1~1,000발")
}

// Hands the save job to the screen's shared work runner.
internal fun submitApprovalRequest(work: (suspend () -> Unit) -> Unit, saveRequest: suspend () -> Unit) {
    work(saveRequest)
}

@Composable
internal fun RowScope.SaveRequestLabel(modeLabels: Map<String, String>, mode: MutableState<String>) {
    // The prefix comes from looking up the current mode in modeLabels.
    Text(modeLabels[mode.value] + " 승인 요청 저장")
}

fun clearSnapshotWithMessage(
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    notice: MutableState<String?>,
    message: String,
) {
    // Both are set together, so the message shows as the snapshot is cleared.
    snapshot.value = null
    notice.value = message
}
