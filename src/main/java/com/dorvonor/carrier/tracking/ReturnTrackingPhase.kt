/*
 * Lists the stages a return-tracking run moves through.
 */
package com.dorvonor.carrier.tracking

enum class ReturnTrackingPhase {
    IDLE,
    PREPARING,
    TRACKING,
    PAUSING,
    PAUSED,
    BLOCKED,
    COMPLETED
}
