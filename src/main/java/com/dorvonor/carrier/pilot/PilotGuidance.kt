package com.dorvonor.carrier.pilot

/**
 * Optional fields are null when unknown; the card then leaves out that line or bar.
 */
data class PilotGuidance(
  val state: String,
  val title: String,
  val detail: String,
  val remainingMeters: Double? = null,
  val minutes: Int? = null,
  val progress: Float? = null,
)
