/*
 * Groups one server setting and a device ID with optional destination, cargo, role, station
 * enrollment, arrival proof and registered destination values.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.DeviceRole
import com.dorvonor.carrier.domain.RegisteredStationDestination
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.StationTerminalEnrollment
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof

/**
 * Only server and deviceId are non-null, so any code reading the other seven fields must handle
 * each being absent.
 */
data class SavedTrackingConfiguration(
    val server: ServerConfig,
    val destination: DestinationConfig?,
    val cargo: CargoConfig?,
    val deviceId: String,
    val deviceRole: DeviceRole?,
    val stationEnrollment: StationTerminalEnrollment?,
    val verifiedStationProof: VerifiedStationArrivalProof?,
    val registeredDestination: RegisteredStationDestination?,
    val pendingDeviceEnrollment: PendingDeviceEnrollment?,
)
