/*
 * Asks the journal to prepare an ammunition census draft, returning the census record the journal
 * stores for it.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.AmmunitionCensusDraft
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.StoredAmmunitionCensus

internal fun prepareCensusDraft(journal: MobileAmmunitionJournal, original: AmmunitionCensusDraft): StoredAmmunitionCensus = journal.prepareCensus(original)
