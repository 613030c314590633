/*
 * Sorts stored notes newest first by original createdAt, with b compared before a; nulls throw.
 */
package com.dorvonor.carrier.data

import java.util.Comparator

class MobileAmmunitionJournalNotesComparator<T> : Comparator<StoredAmmunitionNote> {
    override fun compare(a: StoredAmmunitionNote?, b: StoredAmmunitionNote?): Int {
        return compareValues(b!!.original.createdAt, a!!.original.createdAt)
    }
}
