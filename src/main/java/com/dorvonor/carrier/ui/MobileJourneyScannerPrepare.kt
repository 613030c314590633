/*
 * Prepares a return draft for the scanner path through the journey journal and returns what
 * prepareReturn returns.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileReturnCommandDraft

internal suspend fun scannerPrepareReturn(
    journal: MobileJourneyJournal,
    draft: MobileReturnCommandDraft
) = journal.prepareReturn(draft)
