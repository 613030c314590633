package com.dorvonor.carrier.pilot

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.view.WindowCompat
import com.dorvonor.carrier.MainActivity

class PilotActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // без флага legacy_outdoor и без блокировки от PilotUpdater — уходим в штатный MainActivity
        if (!intent.getBooleanExtra("legacy_outdoor", false) && PilotUpdater.blocked(this) == null) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            // finish() does not end onCreate, so without this return the flag reset and setContent
            // would still run on a closing activity.
            return
        }

        // тёмные иконки статус-бара
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = true
        // сервис не запущен — сбрасываем оставшиеся флаги сбора и шаринга
        if (!PilotService.running) {
            // use closes the store even if put or share throws.
            PilotStore(this).use { store ->
                store.put("collecting", "false")
                // Values are compared as strings, so only an exact "true" triggers share(false).
                if (store.get("sharing_enabled") == "true") store.share(false)
            }
        }
        setContent { App() }
    }
}
