/*
 * Enumerates four attention cases for a completed delivery; declaration order fixes each
 * constant's ordinal.
 */
package com.dorvonor.carrier.ui

enum class CompletedDeliveryAttention {
    NONE,
    FINISH_LOCATION_SHARING,
    OTHER_DELIVERY,
    PENDING_LOCATIONS
}
