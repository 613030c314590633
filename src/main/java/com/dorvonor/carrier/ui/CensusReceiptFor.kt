/*
 * Passes a raw census response string and its original draft to the journal's receipt step,
 * returning the stored census.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.AmmunitionCensusDraft
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.StoredAmmunitionCensus

internal fun censusReceiptFor(journal: MobileAmmunitionJournal, original: AmmunitionCensusDraft, raw: String): StoredAmmunitionCensus = journal.censusReceipt(original, raw)
