/*
 * Enumerates eight custody work actions, from refresh to completion.
 */
package com.dorvonor.carrier.ui

enum class CustodyWorkAction {
    REFRESH,
    RECOVER_CONFIRMATION,
    RECOVER_REVIEW,
    REQUEST_ACCESS,
    ARRIVAL,
    SCAN_PACKS,
    CONFIRM,
    COMPLETE
}
