package com.dorvonor.carrier.update

/** Outcome of a custody install record check, with an optional message. */
data class CustodyInstallRecordCheck(val allowed: Boolean, val message: String?)
