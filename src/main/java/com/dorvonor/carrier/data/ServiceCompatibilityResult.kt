/*
 * Outcome of a compatibility check, with parsed metadata and absent capabilities.
 */
package com.dorvonor.carrier.data

data class ServiceCompatibilityResult(
    val status: ServiceCompatibilityStatus,
    val metadata: ServiceCompatibilityMetadata? = null,
    val missingCapabilities: Set<String> = emptySet(),
)
