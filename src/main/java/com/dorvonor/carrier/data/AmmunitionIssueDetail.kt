/*
 * Pairs one issue row with its identity context, its original item ids and a read time.
 */
package com.dorvonor.carrier.data

data class AmmunitionIssueDetail(
    val context: AmmunitionHistoryIdentity,
    val row: AmmunitionIssueRow,
    val originalItemIds: List<String>,
    val readAt: Long
)
