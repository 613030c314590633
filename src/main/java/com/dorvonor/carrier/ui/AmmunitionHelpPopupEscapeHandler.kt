/*
 * Escape handler for the help popup. An Escape key-down closes the help through
 * ammunitionHelpClose and is consumed, while other keys pass on.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

private class AmmunitionHelpPopupEscapeHandler(
    private val owner: Any?,
    private val pinned: MutableState<Boolean>,
    private val ignoreHover: MutableState<Boolean>,
    private val ignoreFocus: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Unlike AmmunitionHelpEscapeKeyHandler, this handler has no visibility check, because it
        // has no visible flag to test.
        if (
            keyEvent.type != KeyEventType.KeyDown ||
            keyEvent.key != Key.Escape
        ) return false
        ammunitionHelpClose(owner, pinned, ignoreHover, ignoreFocus)
        return true
    }
}
