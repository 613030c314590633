package com.dorvonor.carrier.data

/** A stored cancellation draft together with its optional receipt. */
data class StoredAmmunitionCancellation(
    val original: AmmunitionCancelDraft,
    val receipt: AmmunitionFieldReceipt?,
)
