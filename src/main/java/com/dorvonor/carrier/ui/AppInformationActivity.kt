/*
 * Hosts the app information screen in a full-screen Compose activity, wrapped in the app theme and
 * a Scaffold whose insets pad the content.
 */
package com.dorvonor.carrier.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.ui.Modifier

class AppInformationActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CarrierTheme {
                Scaffold { insets ->
                    Box(modifier = Modifier.fillMaxSize().padding(insets)) {
                        // Dismissing the screen calls finish, which closes this activity.
                        AppInformationScreen(onDismiss = ::finish)
                    }
                }
            }
        }
    }
}
