/*
 * Holds one draft with its journal so that a later call stores it through prepare and returns the
 * stored request.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.AmmunitionDraft
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.StoredAmmunitionRequest

internal class PrepareDraft(
    private val journal: MobileAmmunitionJournal,
    private val draft: AmmunitionDraft,
) {
    suspend operator fun invoke(): StoredAmmunitionRequest = journal.prepare(draft)
}
