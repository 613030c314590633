/*
 * Holds one ammunition lot's label, lot number, caliber, raw text and string-keyed integer pairs.
 */
package com.dorvonor.carrier.data

data class AmmunitionLotStock(
    val id: String,
    val label: String,
    val lotNumber: String,
    val caliber: String,
    val raw: String,
    val positions: Map<String, Pair<Int, Int>>
)
