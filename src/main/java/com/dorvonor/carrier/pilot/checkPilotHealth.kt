/*
 * Suspends on the pilot API health check and returns its result.
 */
package com.dorvonor.carrier.pilot

suspend fun checkPilotHealth() = PilotApi.checkHealth()
