/*
 * Holds the server's reply to uploaded tracking events and decides whether that reply confirms a
 * delivery for this exact run, device, completion and proof.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.ServerAlert
import com.dorvonor.carrier.domain.TrackingRunConfig

/**
 * The identity fields default to null, so a reply that omits them fails the completionId and
 * arrivalProofId checks, whose expected values are non-null.
 */
data class TrackingApiResponse(
  val acceptedEventIds: Set<String>,
  val duplicateEventIds: Set<String>,
  val tripStatus: String?,
  val distanceToDestinationMeters: Double?,
  val deliveredAtEpochMillis: Long?,
  val serverTimeEpochMillis: Long?,
  val alerts: List<ServerAlert>,
  val organizationId: String? = null,
  val tripId: String? = null,
  val sessionId: String? = null,
  val deviceId: String? = null,
  val completionId: String? = null,
  val arrivalProofId: String? = null
) {
  /**
   * True only when the status is DELIVERED in any letter case, the delivery time is positive, and
   * all six identifiers match exactly; a null delivery time counts as 0, so "delivered" with no
   * time returns false.
   */
  fun confirmsCompletion(
    run: TrackingRunConfig,
    expectedCompletionId: String,
    expectedProofId: String
  ): Boolean =
    tripStatus.equals("DELIVERED", ignoreCase = true) &&
      (deliveredAtEpochMillis ?: 0L) > 0L &&
      organizationId == run.session.organizationId &&
      tripId == run.session.tripId &&
      sessionId == run.session.sessionId &&
      deviceId == run.deviceId &&
      completionId == expectedCompletionId &&
      arrivalProofId == expectedProofId
}
