package com.dorvonor.carrier.ui

import androidx.compose.runtime.DisposableEffectResult
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** On dispose, closes the journal on the IO dispatcher instead of the calling thread. */
internal class JournalDisposer(
    private val journal: MobileAmmunitionJournal?,
) : DisposableEffectResult {
    override fun dispose() {
        // A null journal launches nothing; otherwise close runs in a new scope, so dispose returns
        // before it finishes.
        journal?.let { CoroutineScope(Dispatchers.IO).launch { it.close() } }
    }
}
