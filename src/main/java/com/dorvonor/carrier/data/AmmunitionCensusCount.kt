/*
 * Carries one count's result: operation id, counted quantity, difference and whether the case
 * resolved.
 */
package com.dorvonor.carrier.data

data class AmmunitionCensusCount(
    val operationId: String,
    val countedQuantity: Int,
    val difference: Int,
    val caseResolved: Boolean,
)
