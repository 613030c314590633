/*
 * Outcomes a compatibility check of a server can report.
 */
package com.dorvonor.carrier.data

enum class ServiceCompatibilityStatus {
    SUPPORTED,
    MISSING_CAPABILITIES,
    DIFFERENT_ORGANIZATION,
    INFORMATION_UNAVAILABLE,
    CONNECTION_UNAVAILABLE,
    INVALID_RESPONSE,
    INVALID_ADDRESS,
}
