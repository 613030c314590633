/*
 * Describes one catalog station by id, display label, region and address.
 */
package com.dorvonor.carrier.domain

data class StationCatalogEntry(
    val stationId: String,
    val label: String,
    val region: String,
    val address: String,
)
