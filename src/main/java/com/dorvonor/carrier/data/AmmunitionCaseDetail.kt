/*
 * Immutable value wrapping one case row with item ids and its read time.
 */
package com.dorvonor.carrier.data

data class AmmunitionCaseDetail(
    val row: AmmunitionCaseRow,
    val originalItemIds: List<String>,
    val readAt: Long,
)
