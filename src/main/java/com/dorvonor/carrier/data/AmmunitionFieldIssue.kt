/*
 * Holds one issue of a lot at a position, with outstanding, used and returned counts.
 */
package com.dorvonor.carrier.data

data class AmmunitionFieldIssue(
    val id: String,
    val lotId: String,
    val positionId: String,
    val recipient: String,
    val outstanding: Int,
    val used: Int,
    val returned: Int,
)
