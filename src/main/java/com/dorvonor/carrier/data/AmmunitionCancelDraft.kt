/*
 * Immutable value bundling an identity, two string ids, creation time and request body.
 */
package com.dorvonor.carrier.data

data class AmmunitionCancelDraft(
    val identity: AmmunitionIdentity,
    val commandId: String,
    val operationId: String,
    val createdAt: Long,
    val requestBody: String,
)
