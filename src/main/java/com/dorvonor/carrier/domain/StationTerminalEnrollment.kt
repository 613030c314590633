package com.dorvonor.carrier.domain

/**
 * A station terminal registered with the server; the credential authenticates its QR requests.
 */
data class StationTerminalEnrollment(
    val serverBaseUrl: String,
    val terminalId: String,
    val terminalLabel: String?,
    val stationId: String,
    val stationLabel: String,
    val destination: DestinationConfig,
    val terminalCredential: String,
)
