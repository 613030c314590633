package com.dorvonor.carrier.ui

/**
 * Tells starting apart from resuming a journey.
 */
internal enum class JourneyPermissionAction { START, RESUME }
