package com.dorvonor.carrier.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The owner of the help popup that is currently active, if any. */
internal object AmmunitionHelpOwner {
    /**
     * Compose state, so popups recompose when another owner takes over. Only one owner is active
     * at a time.
     */
    var active: Any? by mutableStateOf(null)
}
