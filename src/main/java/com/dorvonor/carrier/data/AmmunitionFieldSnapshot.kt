/*
 * Groups identity, sites, lot stock and issues with server time and link version; the history
 * context defaults to null, pending total to zero and holds to empty.
 */
package com.dorvonor.carrier.data

data class AmmunitionFieldSnapshot(
    val identity: AmmunitionIdentity,
    val name: String,
    val serverNow: Long,
    val linkVersion: Long,
    val sites: List<AmmunitionSite>,
    val lots: List<AmmunitionLotStock>,
    val issues: List<AmmunitionFieldIssue>,
    val raw: String,
    val historyContext: AmmunitionHistoryIdentity? = null,
    val pendingTotal: Long = 0,
    val holds: Set<AmmunitionHold> = emptySet(),
) {
    /**
     * Builds an AmmunitionHold from both ids and tests membership in holds.
     */
    fun isHeld(lotId: String, positionId: String): Boolean = AmmunitionHold(lotId, positionId) in holds
}
