package com.dorvonor.carrier.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/**
 * The build line the homes show, with the way into the app information screen (version, package,
 * server check, updates). The button label is the one kept in
 * ComposableSingletonsBuildVersionLabel.
 */
@Composable
fun BuildVersionLabel(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    Row(modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Text(
            "0.4.2-outdoor-v19 · 빌드 32",
            Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        TextButton(
            onClick = { context.startActivity(Intent(context, AppInformationActivity::class.java)) },
            content = ComposableSingletonsBuildVersionLabel.appInformationLabel
        )
    }
}
