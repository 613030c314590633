/*
 * Looks up a stored ammunition note, keeps the raw answer in the journal, refreshes the shown note
 * list and sets a status message. noteLookup hands the work to work with the busy, error, status
 * and snapshot holders. Inside, the lookup runs on the IO dispatcher and then saveNoteResult
 * stores a receipt before reloadNotes refreshes the list.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionNoteDraft
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionNote
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reloads the stored notes off the main thread; on failure the field snapshot is cleared
// before the error is rethrown.
private suspend fun reloadNotes(
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    account: MobileAccount,
    notes: MutableState<List<StoredAmmunitionNote>>,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
) {
    try {
        val list = withContext(Dispatchers.IO) { journal.notesForAccount(config.baseUrl, account) }
        notes.value = list
    } catch (e: Exception) {
        snapshot.value = null
        throw e
    }
}

// Stores the raw lookup result for the original note, reloads the notes and reports
// whether the note was accepted.
internal suspend fun saveNoteResult(
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    account: MobileAccount,
    notes: MutableState<List<StoredAmmunitionNote>>,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    status: MutableState<String?>,
    draft: AmmunitionNoteDraft,
    raw: String,
) {
    val saved = withContext(Dispatchers.IO) {
        journal.noteReceipt(draft, raw)
    }
    // The reload comes after the receipt is stored, so the list can include it. If the reload
    // throws, status is left unchanged.
    reloadNotes(journal, config, account, notes, snapshot)
    // Any value other than "ACCEPTED_NOTE", a null receipt included, gives the not-accepted
    // message.
    status.value = when (saved.receipt?.status) {
        "ACCEPTED_NOTE" -> "원래 조사 노트의 접수 영수증을 확인하고 보관했습니다."
        else -> "조사 노트의 미접수를 확인하고 닫았습니다. 원문과 닫힘 영수증을 보관하며 같은 노트는 나중에도 접수되지 않습니다."
    }
}

/**
 * Returns at once, and the lookup and save run inside the block passed to work.
 */
internal fun noteLookup(
    api: MobileCustodyApi,
    authority: MobileAuthority,
    account: MobileAccount,
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    notes: MutableState<List<StoredAmmunitionNote>>,
    snapshot: MutableState<AmmunitionFieldSnapshot?>,
    status: MutableState<String?>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    note: StoredAmmunitionNote,
) {
    work(scope, busy, error, status, snapshot) {
        // The receipt is tied to the note's original draft.
        val draft = note.original
        val raw = withContext(Dispatchers.IO) {
            noteLookupResult(api, authority, account, note)
        }
        saveNoteResult(journal, config, account, notes, snapshot, status, draft, raw)
    }
}
