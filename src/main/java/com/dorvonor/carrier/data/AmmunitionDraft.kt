/*
 * Pairs an ammunition identity with a command id, creation time and request body string.
 */
package com.dorvonor.carrier.data

data class AmmunitionDraft(
    val identity: AmmunitionIdentity,
    val commandId: String,
    val createdAt: Long,
    val requestBody: String
)
