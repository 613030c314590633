/*
 * Closes the journal held in the shared reference; a null element is skipped.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.MobileAmmunitionJournal
import kotlin.jvm.internal.Ref

internal fun closeOpenedJournal(
    journal: Ref.ObjectRef<MobileAmmunitionJournal?>,
) {
    journal.element?.close()
}
