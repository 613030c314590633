package com.dorvonor.carrier.ui

/** Startup phase derived in [custodyStartupPresentation]. */
enum class CustodyStartupPhase {
    /**
     * This covers every case where there is no usable connection, whatever else is true.
     */
    SETUP_REQUIRED,
    RESTORING,
    UNASSIGNED,
    ASSIGNED
}
