/*
 * Carries one census session snapshot for a lot at a position: its starter, start time, status,
 * quantities, and unit, case and request tallies.
 */
package com.dorvonor.carrier.data

/**
 * end is nullable, and the trailing text fields default to empty strings, so callers may omit
 * them.
 */
data class AmmunitionCensusSummary(
    val sessionId: String,
    val lotId: String,
    val positionId: String,
    val reason: String,
    val startedById: String,
    val startedBy: String,
    val startedAt: Long,
    val status: String,
    val systemQuantity: Long,
    val capturedQuantity: Long,
    val unitCount: Int,
    val approvedUnitCount: Int,
    val unresolvedCaseCount: Int,
    val approvedCountedQuantity: Long,
    val originalDifference: Long,
    val pendingRequestCount: Long,
    val end: AmmunitionCensusEnd?,
    val description: String = "",
    val lotNumber: String = "",
    val caliber: String = "",
    val positionLabel: String = ""
)
