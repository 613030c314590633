/*
 * Calls restoreInitial with the same inputs as restoreInitialDefault, but passes true as the extra
 * trailing argument.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.MobileCustodyJournal

internal suspend fun restoreInitialFlagged(
    memory: MobileCustodyPanelMemory,
    restoring: MutableState<Boolean>,
    restoreFailed: MutableState<Boolean>,
    journal: MobileCustodyJournal
) = restoreInitial(memory, restoring, restoreFailed, journal, true)
