/*
 * Pairs a checked road route with its session and the source event's id, sequence and recorded
 * time.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.RoadRoute

data class MobileReturnRoute(
    val session: MobileReturnSession,
    val sourceEventId: String,
    val sourceSequence: Long,
    val sourceRecordedAtEpochMs: Long,
    val route: RoadRoute,
)
