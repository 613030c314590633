/*
 * Bundles the three strings displayed for a journey's GPS state.
 */
package com.dorvonor.carrier.ui

data class JourneyGpsPresentation(
    val heading: String,
    val status: String,
    val detail: String
)
