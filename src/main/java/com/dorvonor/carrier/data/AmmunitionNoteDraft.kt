/*
 * Carries a note request body with its identity, command id and creation time.
 */
package com.dorvonor.carrier.data

data class AmmunitionNoteDraft(
    val identity: AmmunitionIdentity,
    val commandId: String,
    val createdAt: Long,
    val requestBody: String
)
