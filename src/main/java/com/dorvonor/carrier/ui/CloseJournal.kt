/*
 * Closes the given journal directly on the calling thread.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAmmunitionJournal

internal fun closeJournal(
    journal: MobileAmmunitionJournal,
) {
    journal.close()
}
