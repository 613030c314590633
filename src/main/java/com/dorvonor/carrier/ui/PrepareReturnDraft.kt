/*
 * Asks the journey journal to prepare a return command draft and returns the draft the journal
 * produces.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileReturnCommandDraft

internal fun prepareReturnDraft(
    journal: MobileJourneyJournal,
    draft: MobileReturnCommandDraft
): MobileReturnCommandDraft = journal.prepareReturn(draft)
