/*
 * Hands a note resend to the shared work helper along with the Compose state holders, then stores
 * the server reply together with the note's original draft.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionNote
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Resends a stored ammunition note: runs the resend request off the main thread, then saves the result.
internal fun mobileAmmunitionContentNoteResend(
    api: MobileCustodyApi,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    noteRecords: MutableState<List<StoredAmmunitionNote>>,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    note: StoredAmmunitionNote,
) {
    // The scope and the busy, error, notice and snapshot holders go to work, which runs the block
    // below.
    work(scope, busy, error, notice, snapshot) {
        val draft = note.original
        // The IO call is an argument, so it finishes before saveNoteResult runs; if resendNote
        // throws, nothing is saved.
        saveNoteResult(
            journal, config, account, noteRecords, snapshot, notice, draft,
            withContext(Dispatchers.IO) { resendNote(api, account, note) },
        )
    }
}
