/*
 * Holds an operation id and its status string alongside a raw string.
 */
package com.dorvonor.carrier.data

data class AmmunitionFieldReceipt(
    val operationId: String,
    val status: String,
    val raw: String,
)
