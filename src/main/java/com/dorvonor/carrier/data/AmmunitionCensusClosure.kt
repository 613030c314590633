/*
 * Pairs a closure command id and creation time with its raw request body.
 */
package com.dorvonor.carrier.data

data class AmmunitionCensusClosure(val commandId: String, val createdAt: Long, val requestBody: String)
