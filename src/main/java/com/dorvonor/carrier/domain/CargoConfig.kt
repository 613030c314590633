/*
 * Describes cargo by text, with quantity and unit both nullable.
 */
package com.dorvonor.carrier.domain

data class CargoConfig(
    val description: String,
    val quantity: Double?,
    val unit: String?
)
