/*
 * Wraps a history row with the time it was read and its item ids.
 */
package com.dorvonor.carrier.data

data class AmmunitionOperationDetail(
    val row: AmmunitionHistoryRow,
    val readAt: Long,
    val itemIds: List<String>
)
