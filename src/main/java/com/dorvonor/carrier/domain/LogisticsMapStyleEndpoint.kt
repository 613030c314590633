/*
 * Appends STYLE_PATH to the validator's normalized server URL, and returns null when validation
 * yields no normalized URL.
 */
package com.dorvonor.carrier.domain

object LogisticsMapStyleEndpoint {
    const val STYLE_PATH = "/api/v1/maps/style"

    fun resolve(rawServerUrl: String, allowHttp: Boolean): String? =
        ServerEndpointValidator.validate(rawServerUrl, allowHttp).normalizedUrl?.let { normalizedUrl ->
            "$normalizedUrl$STYLE_PATH"
        }
}
