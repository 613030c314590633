/*
 * Names four GPS freshness states and carries no data or logic.
 */
package com.dorvonor.carrier.ui

enum class JourneyGpsFreshness { MISSING, RECENT, STALE, CLOCK_AHEAD }
