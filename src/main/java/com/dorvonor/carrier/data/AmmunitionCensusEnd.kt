/*
 * Records who ended a census command, their reason, and an at value.
 */
package com.dorvonor.carrier.data

data class AmmunitionCensusEnd(
    val commandId: String,
    val operatorId: String,
    val operatorName: String,
    val reason: String,
    val at: Long,
)
