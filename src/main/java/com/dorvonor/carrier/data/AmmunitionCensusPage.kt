/*
 * Groups one census summary with its units, nullable nextAfterUnit, and canEnd.
 */
package com.dorvonor.carrier.data

data class AmmunitionCensusPage(
    val census: AmmunitionCensusSummary,
    val units: List<AmmunitionCensusUnit>,
    val nextAfterUnit: Int?,
    val canEnd: Boolean,
)
