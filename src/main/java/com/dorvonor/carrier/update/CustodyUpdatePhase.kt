/*
 * Stages of an update run; IDLE is the resting stage.
 */
package com.dorvonor.carrier.update

enum class CustodyUpdatePhase {
    IDLE,
    CHECKING,
    DOWNLOADING,
    VERIFYING,
    PREPARING,
}
