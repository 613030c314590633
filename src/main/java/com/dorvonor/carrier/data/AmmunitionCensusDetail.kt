/*
 * Bundles a census summary with its unit and whether the census can end.
 */
package com.dorvonor.carrier.data

data class AmmunitionCensusDetail(
    val census: AmmunitionCensusSummary,
    val unit: AmmunitionCensusUnit,
    val canEnd: Boolean,
)
