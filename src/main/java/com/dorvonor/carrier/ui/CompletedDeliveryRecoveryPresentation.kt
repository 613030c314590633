/*
 * Maps a completed delivery's device queue and tracking flags to a single attention state, checked
 * in priority order.
 */
package com.dorvonor.carrier.ui

fun completedDeliveryAttention(
    queuedOnDevice: Int,
    selectedDeliveryTracking: Boolean,
    otherDeliveryTracking: Boolean
): CompletedDeliveryAttention {
    require(queuedOnDevice >= 0)
    require(!selectedDeliveryTracking || !otherDeliveryTracking)
    // Selected tracking outranks other tracking, which outranks queued locations; queue 5 with
    // other tracking gives OTHER_DELIVERY.
    return when {
        selectedDeliveryTracking -> CompletedDeliveryAttention.FINISH_LOCATION_SHARING
        otherDeliveryTracking -> CompletedDeliveryAttention.OTHER_DELIVERY
        queuedOnDevice > 0 -> CompletedDeliveryAttention.PENDING_LOCATIONS
        else -> CompletedDeliveryAttention.NONE
    }
}
