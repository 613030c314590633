/*
 * Orders stored censuses newest first, by comparing b's original createdAt against a's; a null
 * argument throws.
 */
package com.dorvonor.carrier.data

import java.util.Comparator

class MobileAmmunitionJournalCensusesComparator<T> : Comparator<StoredAmmunitionCensus> {
    override fun compare(a: StoredAmmunitionCensus?, b: StoredAmmunitionCensus?): Int {
        return compareValues(b!!.original.createdAt, a!!.original.createdAt)
    }
}
