package com.dorvonor.carrier.update

/**
 * How a published release compares with the installed build (CustodyReleasePolicy.compare).
 */
enum class CustodyReleaseDecision {
    NEWER,
    SAME,
    OLDER,
}
