/*
 * Thin suspend wrappers, each passing one ammunition-note draft to a single journal or API call;
 * the String returned by submission has the same type as the raw text the receipt call takes.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.data.AmmunitionNoteDraft
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionNote

suspend fun prepareNoteDraft(
    journal: MobileAmmunitionJournal,
    original: AmmunitionNoteDraft,
): StoredAmmunitionNote = journal.prepareNote(original)

/**
 * Sends only the draft's request body, with the account's token passed alongside it.
 */
suspend fun submitAmmunitionNoteRequest(
    api: MobileCustodyApi,
    account: MobileAccount,
    original: AmmunitionNoteDraft,
): String = api.ammunitionNoteSubmit(account.token, original.requestBody)

/**
 * Passes both the draft and the raw text to the journal, which returns the stored note.
 */
suspend fun saveNoteReceipt(
    journal: MobileAmmunitionJournal,
    original: AmmunitionNoteDraft,
    raw: String,
): StoredAmmunitionNote = journal.noteReceipt(original, raw)
