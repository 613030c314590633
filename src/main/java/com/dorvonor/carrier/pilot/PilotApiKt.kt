/*
 * Reports whether an error code needs a new QR scan, covering QR validity, stop position, GPS
 * quality and quantity codes; any other code returns false.
 */
@file:JvmName("PilotApiKt")

package com.dorvonor.carrier.pilot

internal fun qrRequestMustBeRescanned(code: String) = code in setOf(
    "QR_EXPIRED",
    "QR_VISIT",
    "QR_SCOPE",
    "QR_FORMAT",
    "QR_SIGNATURE",
    "OUTSIDE_STOP",
    "GPS_STALE",
    "GPS_INACCURATE",
    "GPS_WAIT",
    "NEW_LOCATION_REQUIRED",
    "QUANTITY_MISMATCH",
)
