package com.dorvonor.carrier.data

/** A stored census draft with its optional receipt and optional closure. */
data class StoredAmmunitionCensus(
    val original: AmmunitionCensusDraft,
    val receipt: AmmunitionCensusReceipt?,
    val closure: AmmunitionCensusClosure? = null,
)
