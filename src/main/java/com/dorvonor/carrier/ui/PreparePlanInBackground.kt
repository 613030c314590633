/*
 * Hands a plan draft to the journal to prepare and returns the journal's result.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.MobileJourneyPlanDraft

internal suspend fun preparePlanInBackground(
    journal: MobileJourneyJournal,
    draft: MobileJourneyPlanDraft,
): MobileJourneyPlanDraft = journal.preparePlan(draft)
