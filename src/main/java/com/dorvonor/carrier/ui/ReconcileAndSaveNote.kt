/*
 * Reconciles a stored note with the server and saves the result. It follows the same path as the
 * request flow, but nothing is refreshed afterwards.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionNote
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun reconcileAndSaveNote(
    original: StoredAmmunitionNote,
    api: MobileCustodyApi,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    server: ServerConfig,
    noteRecords: MutableState<List<StoredAmmunitionNote>>,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    notice: MutableState<String?>,
) {
    val draft = original.original
    // The reconcile call runs on the IO dispatcher, and its string reply is passed on unparsed.
    val result = withContext(Dispatchers.IO) { reconcileNote(api, account, original) }
    // saveNoteResult receives the draft that was read before the call, along with the note,
    // snapshot and notice states it may update.
    saveNoteResult(journal, server, account, noteRecords, snapshot, notice, draft, result)
}
