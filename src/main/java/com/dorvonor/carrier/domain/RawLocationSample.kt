/*
 * Unprocessed location fix with nullable optional measurements, separate recorded and received
 * timestamps, the permission level and a mock flag.
 */
package com.dorvonor.carrier.domain

data class RawLocationSample(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float?,
    val speedMetersPerSecond: Float?,
    val bearingDegrees: Float?,
    val altitudeMeters: Double?,
    val provider: String,
    val recordedAtEpochMillis: Long,
    val receivedAtEpochMillis: Long,
    val permissionQuality: PermissionQuality,
    val isMock: Boolean,
)
