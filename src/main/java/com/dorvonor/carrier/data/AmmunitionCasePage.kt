/*
 * Same page shape as the notes page, but carrying case rows instead of notes.
 */
package com.dorvonor.carrier.data

data class AmmunitionCasePage(
    val rows: List<AmmunitionCaseRow>,
    val total: Long,
    val snapshotAt: Long,
    val readAt: Long,
    val nextCursor: String?,
    val firstCursor: String,
)
