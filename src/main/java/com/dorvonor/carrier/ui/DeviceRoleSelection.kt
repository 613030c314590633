/*
 * Shows a screen where the user picks a role for this device, delivery or station QR, and passes
 * the choice out through onRoleSelected. DeviceRoleSelectionScreen builds a scrolling list inside
 * the app theme and a Scaffold, and each RoleCard gets a click lambda tied to one fixed
 * DeviceRole. The screen keeps no state, so the caller decides what follows a selection.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.domain.DeviceRole

@Composable
fun DeviceRoleSelectionScreen(onRoleSelected: (DeviceRole) -> Unit) = CarrierTheme {
    // The Scaffold's inner padding is applied before the list's 22dp content padding, so the two
    // add up.
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(22.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Three composables share one list item, so the 18dp item spacing falls around the
            // header block and not inside it.
            item { CarrierMark(); Spacer(Modifier.height(24.dp)); CarrierHeading("운반용과 거점 수령용\n역할을 먼저 정해요.") }
            // Both cards pass the same primary accent, so they differ only in their text and the
            // role sent.
            item { RoleCard("물품을 나르는 분", "배송용 단말", "내 위치를 공유하고 QR로 물품을 확인해요.", "배송용 단말로 설정", MaterialTheme.colorScheme.primary) { onRoleSelected(DeviceRole.DELIVERY) } }
            item { RoleCard("물품을 받는 곳", "거점 QR 단말", "받는 장소를 정하고 도착 확인용 QR을 띄워요.", "거점 QR 단말로 설정", MaterialTheme.colorScheme.primary) { onRoleSelected(DeviceRole.STATION) } }
            item { Text("역할은 설정에서 변경할 수 있습니다.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}

/**
 * Only the button inside the card reacts to clicks, because the Card itself is given no onClick.
 */
@Composable private fun RoleCard(code: String, title: String, description: String, button: String, accent: Color, onClick: () -> Unit) = Card(
    shape = RoundedCornerShape(22.dp),
    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
) { Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    Text(code, color = accent, fontWeight = FontWeight.Black); Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Black); Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant); Button(onClick, modifier = Modifier.fillMaxWidth()) { Text(button) }
} }
