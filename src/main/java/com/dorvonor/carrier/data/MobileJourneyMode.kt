/*
 * Distinguishes one-way journeys from round trips as two enum constants.
 */
package com.dorvonor.carrier.data

enum class MobileJourneyMode { ONE_WAY, ROUND_TRIP }
