/*
 * Holds a status string alongside a separate raw string for one receipt.
 */
package com.dorvonor.carrier.data

data class AmmunitionCensusReceipt(
    val status: String,
    val raw: String,
)
