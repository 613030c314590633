/*
 * Renders a PilotGuidance as a full-width card with the title, an optional remaining-distance row,
 * the detail text and a progress bar. Only OFF_ROUTE switches the card to the error container
 * colour; every other state uses the secondary container. Fields that pilotGuidance leaves null
 * outside ON_ROUTE simply drop their rows.
 */
package com.dorvonor.carrier.pilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PilotGuidanceCard(guide: PilotGuidance) {
  val offRoute = guide.state == "OFF_ROUTE"
  Card(
    modifier = Modifier.fillMaxWidth(),
    colors = CardDefaults.cardColors(
      containerColor = if (offRoute) {
        MaterialTheme.colorScheme.errorContainer
      } else {
        MaterialTheme.colorScheme.secondaryContainer
      },
    ),
  ) {
    Column(
      modifier = Modifier.padding(12.dp),
      verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
      Text(
        guide.title,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
      )
      // The distance row appears only when remainingMeters is set. The walking-minutes suffix is
      // added only when minutes is also present; otherwise orEmpty leaves it blank.
      guide.remainingMeters?.let { remaining ->
        val eta = guide.minutes?.let { " · 보행 약 ${it}분" }.orEmpty()
        Text(
          "남은 거리 ${guideDistance(remaining)}$eta",
          style = MaterialTheme.typography.titleSmall,
        )
      }
      Text(guide.detail, style = MaterialTheme.typography.bodySmall)
      // progress is the fraction of route length already walked, taken from nearest.along divided
      // by routeLength.
      guide.progress?.let { progress ->
        LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth())
      }
    }
  }
}
