/*
 * Tags one raw location sample with event, organization, trip, session and sequence identifiers.
 */
package com.dorvonor.carrier.domain

data class ScopedLocationPayload(
    val eventId: String,
    val organizationId: String,
    val tripId: String,
    val sessionId: String,
    val sequence: Long,
    val sample: RawLocationSample,
)
