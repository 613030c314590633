/*
 * Holds one immutable snapshot of tracking state: the active session with its destination and
 * cargo, resume and custody flags, the latest raw location, the upload queue and last result, trip
 * progress and routing.
 */
package com.dorvonor.carrier.tracking

import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.RawLocationSample
import com.dorvonor.carrier.domain.RouteRuntimeState
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.domain.TrackingUploadResult

/**
 * Every default describes a state with no session, nothing queued and a fixed status message. As a
 * data class it is changed through copy, so holders replace the whole value rather than mutating
 * fields.
 */
data class TrackingRuntimeState(
    val activeSession: TrackingSession? = null,
    val activeDestination: DestinationConfig? = null,
    val activeCargo: CargoConfig? = null,
    val preparingResume: Boolean = false,
    val custodyPaused: Boolean = false,
    val serializedCustody: Boolean = false,
    val hasTrackingActivity: Boolean = false,
    val lastRawLocation: RawLocationSample? = null,
    val queuedLocationCount: Int = 0,
    val statusMessage: String = "배송지와 물품을 설정한 뒤 위치 공유를 시작하세요.",
    val lastUploadResult: TrackingUploadResult? = null,
    val tripStatus: String? = null,
    val distanceToDestinationMeters: Double? = null,
    val deliveredAtEpochMillis: Long? = null,
    val stationProofRefreshRequired: Boolean = false,
    val routing: RouteRuntimeState = RouteRuntimeState(),
)
