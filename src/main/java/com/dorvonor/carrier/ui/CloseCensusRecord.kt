package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.AmmunitionCensusClosure
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.StoredAmmunitionCensus

/** Prepares the closure of a stored census record in the journal. */
internal fun closeCensusRecord(
    journal: MobileAmmunitionJournal,
    record: StoredAmmunitionCensus,
    closure: AmmunitionCensusClosure,
): StoredAmmunitionCensus {
    // The closure is built from the original census, so any closure already stored on the record
    // is not its input.
    return journal.prepareCensusClosure(record.original, closure)
}
