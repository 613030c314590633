package com.dorvonor.carrier.ui

/**
 * A mutable visibility flag that starts as true; private to this file.
 */
private class JourneyScreenLease { var visible = true }
