/*
 * Bundles census summary rows with a nullable nextBefore value and canEnd flag.
 */
package com.dorvonor.carrier.data

data class AmmunitionCensusList(
    val rows: List<AmmunitionCensusSummary>,
    val nextBefore: Long?,
    val canEnd: Boolean,
)
