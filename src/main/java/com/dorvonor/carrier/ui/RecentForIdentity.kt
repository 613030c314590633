/*
 * Binds a journal to one field snapshot so that each call returns the journal's recent requests
 * for that snapshot's identity.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.StoredAmmunitionRequest

internal class RecentForIdentity(
    private val journal: MobileAmmunitionJournal,
    private val current: AmmunitionFieldSnapshot,
) {
    suspend operator fun invoke(): List<StoredAmmunitionRequest> = journal.recent(current.identity)
}
