/*
 * Describes one ammunition issue: its lot, position and recipient, its quantity counts, its status
 * and who requested and approved it.
 */
package com.dorvonor.carrier.data

data class AmmunitionIssueRow(
    val id: String,
    val operationId: String,
    val lotId: String,
    val label: String,
    val lotNumber: String,
    val positionId: String,
    val positionLabel: String,
    val recipient: String,
    val reason: String,
    val issued: Long,
    val outstanding: Long,
    val used: Long,
    val returned: Long,
    val loss: Long,
    val recovered: Long,
    val status: String,
    val requestedById: String,
    val requestedBy: String,
    val approvedById: String,
    val approvedBy: String,
    val createdAt: Long,
    val approvedAt: Long
) {
    /**
     * Passes the arguments by position, so their order must match the constructor of
     * AmmunitionFieldIssue. The Long counts outstanding, used and returned are narrowed with
     * toInt, which keeps only the low 32 bits, so a count beyond Int range wraps around. The
     * issued, loss and recovered counts are not passed on.
     */
    fun fieldIssue(): AmmunitionFieldIssue = AmmunitionFieldIssue(
        id,
        lotId,
        positionId,
        recipient,
        outstanding.toInt(),
        used.toInt(),
        returned.toInt()
    )
}
