/*
 * Renders one row of a lazy list of ammunition issues as an outlined card, and is called with the
 * item scope, index, composer and change flags. The row is read from items by index. Its click
 * handler comes from issueRowClick, which gets the coroutine scope, API, account data and the
 * three state holders. Its accessibility text comes from rowStateDescription.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.AmmunitionIssueRow
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi

import kotlinx.coroutines.CoroutineScope

/**
 * Apart from items and disabled, every constructor value is only passed on to issueRowClick; the
 * state holders belong to the caller and are shared with it.
 */
class MobileAmmunitionIssuesItems4(
    private val items: List<AmmunitionIssueRow>,
    private val disabled: Boolean,
    private val scope: CoroutineScope,
    private val api: MobileCustodyApi,
    private val authority: MobileAuthority,
    private val account: MobileAccount,
    private val model: AmmunitionFieldSnapshot,
    private val onUnavailable: Function1<String, Unit>,
    private val selecting: MutableState<String?>,
    private val error: MutableState<String?>,
    private val selected: MutableState<AmmunitionIssueDetail?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    /**
     * The cast of the composable lambda below is unchecked, hence the suppression.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Mark the scope and index as changed or unchanged unless the caller already knows.
        var dirty = if ((changed and 6) == 0) changed or (if (composer.changed(itemScope)) 4 else 2) else changed
        if ((changed and 48) == 0) dirty = dirty or (if (composer.changed(index)) 32 else 16)
        // Within mask 147, the value 146 means scope and index are both unchanged; only then, and
        // while the composer is skipping, may the body be skipped.
        if ((dirty and 147) != 146 || !composer.skipping) {
            // The index must lie in 0 until items.size, or this lookup throws
            // IndexOutOfBoundsException.
            val row = items[index]
            // Rows with status CLOSED get a fixed light border and all others get the theme's
            // outlineVariant; when disabled is true the card cannot be clicked.
            val card: @Composable () -> Unit = {
                OutlinedCard(
                    onClick = issueRowClick(row, scope, selecting, error, api, authority, account, model, selected, onUnavailable),
                    modifier = Modifier.fillMaxWidth().semantics { rowStateDescription(row)(this) },
                    enabled = !disabled,
                    shape = MaterialTheme.shapes.medium,
                    border = BorderStroke(
                        width = 1.dp,
                        color = if (row.status == "CLOSED") Color(0xFFE2E8F0) else MaterialTheme.colorScheme.outlineVariant
                    ),
                    content = { AmmunitionIssueCardContent(row) }
                )
            }
            // A composable lambda takes the composer and change flags as trailing arguments.
            (card as (Composer, Int) -> Unit)(composer, 0)
        } else {
            // Skipping leaves the card emitted by the previous composition in place.
            composer.skipToGroupEnd()
        }
    }
}

