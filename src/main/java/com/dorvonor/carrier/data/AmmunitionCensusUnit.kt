/*
 * Describes one numbered unit in a census session: its system quantity, pending work, an optional
 * count, and items that default to an empty list.
 */
package com.dorvonor.carrier.data

data class AmmunitionCensusUnit(
    val sessionId: String,
    val unitNumber: Int,
    val systemQuantity: Int,
    val pendingCount: Int,
    val pendingOperationId: String?,
    val count: AmmunitionCensusCount?,
    val items: List<AmmunitionCensusItem> = emptyList(),
    val hasOriginalItems: Boolean = false
)
