/*
 * Names the three statuses a mobile return state can carry.
 */
package com.dorvonor.carrier.data

enum class MobileReturnStatus {
    RETURNING,
    ARRIVED,
    COMPLETED
}
