/*
 * Holds, as one immutable value, seven identifier strings, a start time in epoch milliseconds,
 * position and fingerprint strings, a SKU and the destination and cargo settings; data-class
 * equality compares all fourteen fields.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig

data class CustodyDraftScope(
    val serverOrigin: String,
    val authorityId: String,
    val organizationId: String,
    val deviceId: String,
    val shipmentId: String,
    val tripId: String,
    val sessionId: String,
    val startedAtEpochMillis: Long,
    val sourcePositionId: String,
    val destinationPositionId: String,
    val destinationFingerprint: String,
    val sku: String,
    val destination: DestinationConfig,
    val cargo: CargoConfig,
)
