package com.dorvonor.carrier.data

/** A stored request draft with its optional receipt and optional cancellation. */
data class StoredAmmunitionRequest(
    val original: AmmunitionDraft,
    val receipt: AmmunitionFieldReceipt?,
    val cancellation: StoredAmmunitionCancellation? = null,
)
