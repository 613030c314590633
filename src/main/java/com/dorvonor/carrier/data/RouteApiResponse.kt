/*
 * Bundles a road route with its organization, trip and session identifiers.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.RoadRoute

data class RouteApiResponse(
    val organizationId: String,
    val tripId: String,
    val sessionId: String,
    val route: RoadRoute,
)
