/*
 * Pairs one asset id with its tracking code for a census item.
 */
package com.dorvonor.carrier.data

data class AmmunitionCensusItem(
    val assetId: String,
    val trackingCode: String,
)
