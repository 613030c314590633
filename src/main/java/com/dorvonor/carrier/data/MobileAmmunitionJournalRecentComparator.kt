/*
 * Orders stored requests newest first, by comparing b's original createdAt against a's; a null
 * argument throws.
 */
package com.dorvonor.carrier.data

import java.util.Comparator

class MobileAmmunitionJournalRecentComparator<T> : Comparator<StoredAmmunitionRequest> {
    override fun compare(a: StoredAmmunitionRequest?, b: StoredAmmunitionRequest?): Int {
        return compareValues(b!!.original.createdAt, a!!.original.createdAt)
    }
}
