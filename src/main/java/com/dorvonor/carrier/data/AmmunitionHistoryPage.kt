/*
 * Holds one page of history rows with identity context, total count, timestamps and paging
 * cursors.
 */
package com.dorvonor.carrier.data

data class AmmunitionHistoryPage(
    val context: AmmunitionHistoryIdentity,
    val rows: List<AmmunitionHistoryRow>,
    val total: Long,
    val snapshotAt: Long,
    val readAt: Long,
    val nextCursor: String?,
    val firstCursor: String
)
