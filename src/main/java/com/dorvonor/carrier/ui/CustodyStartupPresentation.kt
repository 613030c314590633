/*
 * Carries the startup phase and which setup panels to show.
 */
package com.dorvonor.carrier.ui

data class CustodyStartupPresentation(
    val phase: CustodyStartupPhase,
    val showPreparation: Boolean,
    val showConnectionSettings: Boolean,
    val showDirectTransport: Boolean
)
