/*
 * Holds optional server, destination and cargo configs and an optional error message; every field
 * defaults to null, so callers fill in only what they have.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.ServerConfig

internal data class ValidatedConnectionInput(
    val server: ServerConfig? = null,
    val destination: DestinationConfig? = null,
    val cargo: CargoConfig? = null,
    val error: String? = null,
)
