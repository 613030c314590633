package com.dorvonor.carrier.data

/** A stored note draft together with its optional receipt. */
data class StoredAmmunitionNote(
    val original: AmmunitionNoteDraft,
    val receipt: AmmunitionNoteReceipt?,
)
