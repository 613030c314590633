/*
 * One page of notes with total, snapshot/read times and cursors; nextCursor alone may be null.
 */
package com.dorvonor.carrier.data

data class AmmunitionCaseNotesPage(
    val notes: List<AmmunitionCaseNote>,
    val total: Long,
    val snapshotAt: Long,
    val readAt: Long,
    val nextCursor: String?,
    val firstCursor: String,
)
