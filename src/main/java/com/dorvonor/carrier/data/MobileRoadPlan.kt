package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.RoadRoute

/** A server road plan from an origin to a destination. */
data class MobileRoadPlan(
    val planId: String,
    val version: Long,
    val commandId: String,
    val origin: DestinationConfig,
    val destination: DestinationConfig,
    val routeIndex: Int,
    val geometrySha256: String,
    val route: RoadRoute,
    val plannedAtEpochMs: Long,
)
