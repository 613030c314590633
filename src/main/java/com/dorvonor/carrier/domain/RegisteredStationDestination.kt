/*
 * Records a station's registered destination with its kind, its fingerprint and its last update
 * time in epoch milliseconds.
 */
package com.dorvonor.carrier.domain

data class RegisteredStationDestination(
    val stationId: String,
    val kind: String,
    val destination: DestinationConfig,
    val destinationFingerprint: String,
    val updatedAtEpochMillis: Long,
)
