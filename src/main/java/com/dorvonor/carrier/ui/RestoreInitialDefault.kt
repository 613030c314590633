/*
 * Calls restoreInitial with the panel memory, restoring and restoreFailed flags and journal,
 * leaving its trailing optional argument at its default.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.MobileCustodyJournal

internal suspend fun restoreInitialDefault(
    memory: MobileCustodyPanelMemory,
    restoring: MutableState<Boolean>,
    restoreFailed: MutableState<Boolean>,
    journal: MobileCustodyJournal
) = restoreInitial(memory, restoring, restoreFailed, journal)
