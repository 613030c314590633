/*
 * Builds a cancel draft for an existing return command by delegating entirely to the journal's
 * prepareReturnCancellation.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileReturnCancelDraft
import com.dorvonor.carrier.data.MobileReturnCommandDraft

internal fun prepareCancellation(
    journal: MobileJourneyJournal,
    original: MobileReturnCommandDraft
): MobileReturnCancelDraft = journal.prepareReturnCancellation(original)
