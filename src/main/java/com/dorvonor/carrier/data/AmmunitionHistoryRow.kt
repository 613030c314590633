/*
 * Carries one history entry: kind, status, quantity, requester and optional approver, with
 * creation and expiry times.
 */
package com.dorvonor.carrier.data

data class AmmunitionHistoryRow(
    val id: String,
    val kind: String,
    val status: String,
    val description: String,
    val reason: String,
    val quantity: Long,
    val positionId: String,
    val requestedBy: String,
    val requestedById: String,
    val approvedBy: String?,
    val createdAt: Long,
    val expiresAt: Long
)
