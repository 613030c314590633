/*
 * Enumerates traffic conditions, with UNKNOWN as an explicit value alongside the three named
 * levels.
 */
package com.dorvonor.carrier.domain

enum class TrafficLevel {
    FREE,
    SLOW,
    CONGESTED,
    UNKNOWN
}
