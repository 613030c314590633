/*
 * Tutorial steps, in the order that PilotTutorialState.act advances through them.
 */
package com.dorvonor.carrier.pilot

enum class PilotTutorialStep {
    ROUTE,
    GPS,
    DISPATCH_QR,
    DISPATCH_CONFIRM,
    ARRIVAL,
    RECEIPT_CONFIRM,
    RETURN,
    SYNC,
    COMPLETE,
}
