/*
 * Carries one page of issue rows, together with a total count, two timestamps and the cursors for
 * this page and the next.
 */
package com.dorvonor.carrier.data

data class AmmunitionIssuePage(
    val rows: List<AmmunitionIssueRow>,
    val total: Long,
    val snapshotAt: Long,
    val readAt: Long,
    val nextCursor: String?,
    val firstCursor: String
)
