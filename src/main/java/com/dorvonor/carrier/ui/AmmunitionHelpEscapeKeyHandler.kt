/*
 * Key handler that closes a visible help through ammunitionHelpClose when Escape is pressed down,
 * and reports the event as consumed. Every other event, and any event while the help is hidden,
 * passes on.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

private class AmmunitionHelpEscapeKeyHandler(
    private val visible: Boolean,
    private val owner: Any?,
    private val pinned: MutableState<Boolean>,
    private val ignoreHover: MutableState<Boolean>,
    private val ignoreFocus: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key-down counts, so one Escape press closes once and its key-up returns false.
        if (
            keyEvent.type != KeyEventType.KeyDown ||
            keyEvent.key != Key.Escape ||
            !visible
        ) return false
        ammunitionHelpClose(owner, pinned, ignoreHover, ignoreFocus)
        return true
    }
}
