package com.dorvonor.carrier.data

/** Service metadata observed for an organization, with its API contract and capability names. */
data class ServiceCompatibilityMetadata(
    val organizationId: String,
    val apiContract: String,
    val capabilities: Set<String>,
    val observedAtEpochMs: Long,
)
