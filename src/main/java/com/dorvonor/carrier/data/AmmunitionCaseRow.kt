/*
 * Holds one case as a flat immutable record: lot, position, system and counted quantities,
 * difference, remaining, status, opener, reason, and note and correction totals.
 */
package com.dorvonor.carrier.data

data class AmmunitionCaseRow(
    val id: String, val lotId: String, val label: String, val lotNumber: String, val sku: String,
    val positionId: String, val positionLabel: String, val system: Long, val counted: Long,
    val difference: Long, val remaining: Long, val status: String,
    val openedById: String, val openedBy: String, val openedAt: Long, val reason: String,
    val notesTotal: Long, val correctionsTotal: Long,
)
