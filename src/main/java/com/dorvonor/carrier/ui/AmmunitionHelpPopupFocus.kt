/*
 * Moves focus into the help popup only when it is pinned; otherwise focus is left where it is.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

private fun requestAmmunitionHelpPopupFocus(
    popupFocus: FocusRequester,
    pinned: MutableState<Boolean>,
) {
    if (pinned.value) popupFocus.requestFocus()
}
