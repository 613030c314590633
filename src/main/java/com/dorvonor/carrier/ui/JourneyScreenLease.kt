package com.dorvonor.carrier.ui

/**
 * A mutable visibility flag that starts as true.
 */
internal class JourneyScreenLease { var visible = true }
