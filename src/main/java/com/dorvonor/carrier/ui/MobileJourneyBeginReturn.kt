/*
 * Prepares a return draft through the journey journal and returns what prepareReturn returns.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileReturnCommandDraft

internal suspend fun beginReturnPrepare(
    journal: MobileJourneyJournal,
    original: MobileReturnCommandDraft
) = journal.prepareReturn(original)
