/*
 * Immutable value for one station: identifiers, name, address, coordinates, a display status label
 * and the check time kept as text.
 */
package com.dorvonor.carrier.pilot

data class PilotStation(
    val id: String,
    val code: String,
    val name: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val status: String,
    val checkedAt: String
)
