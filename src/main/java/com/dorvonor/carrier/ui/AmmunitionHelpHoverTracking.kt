/*
 * Drives hover state for one help owner from mouse pointer events. It shares AmmunitionHelpOwner
 * with the dispose effect, which later clears that owner only while it is still held.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType

/** Follows mouse enter and exit; entering makes this owner the active help. */
private suspend fun AwaitPointerEventScope.trackAmmunitionHelpHover(
    owner: Any?,
    hovered: MutableState<Boolean>,
    ignoreHover: MutableState<Boolean>,
) {
    // The loop ends only when the enclosing pointer-input coroutine is cancelled.
    while (true) {
        val pointerEvent = awaitPointerEvent()
        // Events with no mouse change are skipped, so touch and stylus never alter hover state.
        if (pointerEvent.changes.none { it.type == PointerType.Mouse }) continue
        when (pointerEvent.type) {
            PointerEventType.Enter -> {
                hovered.value = true
                ignoreHover.value = false
                AmmunitionHelpOwner.active = owner
            }
            PointerEventType.Exit -> {
                hovered.value = false
                ignoreHover.value = false
            }
            else -> Unit
        }
    }
}
