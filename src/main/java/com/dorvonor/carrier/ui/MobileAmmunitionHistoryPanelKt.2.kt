/*
 * Lays out a pair of history controls to fit the space and provides a dropdown chooser to fill one
 * slot. historyControlPairContent takes two slot lambdas and hands each a Modifier that the slot
 * must apply, so the caller's controls get their size and placement from this layout.
 * HistoryChoice is a control of that shape: a button opens a menu of option keys mapped to titles
 * and reports the chosen key. Its open flag is local remembered state, set by the button and
 * cleared by a pick or a dismissal.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Lays the two controls side by side when the font scale is below 1.3 and at least
// 330dp of width is available; otherwise stacks them in a column.
@Composable
internal fun BoxWithConstraintsScope.historyControlPairContent(
    fontScale: Float,
    start: @Composable (Modifier) -> Unit,
    end: @Composable (Modifier) -> Unit
) {
    // Example: fontScale 1.0 at 360dp gives a row, but fontScale 1.3 gives a column at any width.
    if (!(fontScale >= 1.3f) && maxWidth >= 330.dp) {
        // The Min intrinsic height plus fillMaxHeight on each child makes both controls as tall as
        // the taller one.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Equal weights split the width left after the 10dp gap, so 360dp gives 175dp each.
            start(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .heightIn(min = 48.dp)
            )
            end(
                Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .heightIn(min = 48.dp)
            )
        }
        // Returning here keeps the column from being emitted as well.
        return
    }

    Column(
        modifier = Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        start(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
        )
        end(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
        )
    }
}

@Composable
private fun HistoryChoice(
    label: String,
    value: String,
    options: Map<String, String>,
    disabled: Boolean,
    modifier: Modifier,
    onChange: (String) -> Unit,
) {
    val expanded = remember { mutableStateOf(false) }
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        OutlinedButton(
            onClick = { expanded.value = true },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            enabled = !disabled,
            shape = MaterialTheme.shapes.small,
        ) {
            // If value is not a key in options, the lookup gives null and the template shows it as
            // text.
            Text("$label · ${options[value]}")
        }
        // Dismissing only closes the menu and does not call onChange.
        DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
            // Items follow the map's iteration order, and a pick reports the key rather than the
            // title.
            options.forEach { (option, title) ->
                DropdownMenuItem(
                    text = { Text(title) },
                    onClick = {
                        expanded.value = false
                        onChange(option)
                    },
                )
            }
        }
    }
}
