/*
 * Renders a card in the theme's tertiary container colour telling the user that the confirmed
 * request is still held on the phone, that nothing should be handed over again before the server
 * record is checked, and that the result of the same request will be checked once connected; a
 * full-width outlined button calls onRetry.
 */
package com.dorvonor.carrier.pilot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PilotVerificationRecoveryCard(
    busy: Boolean,
    onRetry: () -> Unit,
) {
    val colors = CardDefaults.cardColors(
        containerColor = MaterialTheme.colorScheme.tertiaryContainer,
    )
    Card(modifier = Modifier.fillMaxWidth(), colors = colors) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("인증 결과 확인이 필요합니다", style = MaterialTheme.typography.titleMedium)
            Text(
                "확인하신 요청은 휴대폰에 보관 중입니다. 서버 기록을 확인하기 전에는 다시 인계하지 마세요. " +
                    "연결되면 같은 요청의 처리 결과를 확인합니다.",
                style = MaterialTheme.typography.bodyMedium,
            )
            OutlinedButton(
                onClick = onRetry,
                enabled = !busy,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp),
            ) {
                // The label says a check of the original request is in progress while busy, and
                // otherwise offers to check the original result again.
                Text(if (busy) "원래 요청 확인 중…" else "원래 인증 결과 다시 확인")
            }
        }
    }
}
