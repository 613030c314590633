/*
 * A suspend wrapper that returns the custody journal's current state, with no caching.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileJournalState

internal suspend fun loadJournalState(journal: MobileCustodyJournal): MobileJournalState = journal.state()
