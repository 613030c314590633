/*
 * Enumerates the two compatibility roles: delivery and station.
 */
package com.dorvonor.carrier.data

enum class CompatibilityRole {
    DELIVERY,
    STATION
}
