/*
 * Pairs one traffic level with its label, a string color and a Compose color, plus source and
 * layer identifiers.
 */
package com.dorvonor.carrier.ui

import androidx.compose.ui.graphics.Color
import com.dorvonor.carrier.domain.TrafficLevel

internal data class TrafficLayerStyle(
    val level: TrafficLevel,
    val label: String,
    val color: String,
    val composeColor: Color,
    val sourceId: String,
    val layerId: String,
)
