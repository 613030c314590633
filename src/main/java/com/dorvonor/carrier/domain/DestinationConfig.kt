/*
 * A labeled destination point, with a radius in meters around it.
 */
package com.dorvonor.carrier.domain

data class DestinationConfig(
    val label: String,
    val latitude: Double,
    val longitude: Double,
    val radiusMeters: Double
)
