/*
 * Hands an ammunition draft to the journal's prepare step and returns the stored request it
 * yields.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.AmmunitionDraft
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.StoredAmmunitionRequest

internal suspend fun prepareAmmunitionDraft(
    journal: MobileAmmunitionJournal,
    original: AmmunitionDraft,
): StoredAmmunitionRequest = journal.prepare(original)
