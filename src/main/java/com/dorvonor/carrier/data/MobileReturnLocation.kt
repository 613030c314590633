/*
 * One location sample with its event id and sequence, recorded and received times, coordinates,
 * optional accuracy, permission quality, a mock flag and raw text.
 */
package com.dorvonor.carrier.data

data class MobileReturnLocation(
    val eventId: String,
    val sequence: Long,
    val recordedAtEpochMs: Long,
    val receivedAtEpochMs: Long,
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Double?,
    val permissionQuality: String,
    val isMock: Boolean,
    val raw: String,
)
