/*
 * Immutable bundle of session, destination, cargo, server settings and device identifier.
 */
package com.dorvonor.carrier.domain

data class TrackingRunConfig(
    val session: TrackingSession,
    val destination: DestinationConfig,
    val cargo: CargoConfig,
    val server: ServerConfig,
    val deviceId: String
)
