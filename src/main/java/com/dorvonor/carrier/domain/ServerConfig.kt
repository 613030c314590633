/*
 * Pairs a server base address with a bearer token string.
 */
package com.dorvonor.carrier.domain

data class ServerConfig(
    val baseUrl: String,
    val bearerToken: String,
)
