/*
 * Builds a new journal from the context and stores it in the shared reference.
 */
package com.dorvonor.carrier.ui

import android.content.Context
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import kotlin.jvm.internal.Ref

internal fun openJournal(
    journal: Ref.ObjectRef<MobileAmmunitionJournal?>,
    context: Context?,
) {
    // A null context throws here.
    journal.element = MobileAmmunitionJournal(context!!)
}
