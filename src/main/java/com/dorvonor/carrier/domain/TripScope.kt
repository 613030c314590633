/*
 * Immutable trip description: organization and trip ids, source and destination names,
 * handling-unit label and planned quantity.
 */
package com.dorvonor.carrier.domain

data class TripScope(
    val organizationId: String,
    val tripId: String,
    val sourceName: String,
    val destinationName: String,
    val handlingUnitLabel: String,
    val plannedQuantity: Int
)
