package com.dorvonor.carrier.data

/** opaque local receipt를 보관한다. */
data class MobileReceipt(
    val scope: CustodyDraftScope,
    val phase: String,
    val commandId: String,
    val reviewId: String,
    val reviewHash: String,
    val proofId: String?,
    val confirmedAt: Long,
    val itemIds: List<String>,
    val packCount: Int,
    val journalId: String,
    val execution: String?,
    val raw: String,
)
