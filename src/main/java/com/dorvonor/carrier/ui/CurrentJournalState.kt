/*
 * Returns the journal's current state by suspending on its state call.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileJournalState

internal suspend fun currentJournalState(journal: MobileCustodyJournal): MobileJournalState =
    journal.state()
