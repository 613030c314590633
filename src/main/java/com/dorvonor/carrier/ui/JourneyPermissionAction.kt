package com.dorvonor.carrier.ui

/**
 * Tells starting apart from resuming a journey; visible only inside this file.
 */
private enum class JourneyPermissionAction { START, RESUME }
