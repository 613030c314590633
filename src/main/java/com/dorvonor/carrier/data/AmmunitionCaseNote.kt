/*
 * Immutable note record with id, text, author, authorId and creation timestamp.
 */
package com.dorvonor.carrier.data

data class AmmunitionCaseNote(
    val id: String,
    val text: String,
    val author: String,
    val authorId: String,
    val createdAt: Long,
)
