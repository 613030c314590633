/*
 * Holds a note receipt's status string alongside its raw text.
 */
package com.dorvonor.carrier.data

data class AmmunitionNoteReceipt(
    val status: String,
    val raw: String
)
