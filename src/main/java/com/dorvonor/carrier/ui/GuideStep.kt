/*
 * Holds the four text pieces shown for one guide step.
 */
package com.dorvonor.carrier.ui

internal data class GuideStep(
    val title: String,
    val instruction: String,
    val success: String,
    val recovery: String
)
