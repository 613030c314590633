/*
 * Saves a server, destination, cargo and pending device enrollment through TrackingPreferences,
 * then loads them with a second instance. The token and enrollment claim must come back on load
 * but must be absent from the plain tracking_connection preferences.
 */
package com.dorvonor.carrier.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.ServerConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class TrackingPreferencesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun savedConnectionLoadsBackWithItsTokenKeptOnlyEncrypted() {
        val preferences = TrackingPreferences(context)
        val destination = DestinationConfig("부산 거점", 35.1, 129.04, 150.0)
        // The last argument is null, and the loaded stationEnrollment is null as well.
        preferences.save(ServerConfig("https://hub.example", "token-1"), destination, CargoConfig("상자", 3.0, "EA"), null)
        preferences.savePendingDeviceEnrollment(PendingDeviceEnrollment("req-1", "claim-1", "https://hub.example", 99L))

        val loaded = TrackingPreferences(context).load()

        assertEquals(ServerConfig("https://hub.example", "token-1"), loaded.server)
        assertEquals(destination, loaded.destination)
        assertEquals(CargoConfig("상자", 3.0, "EA"), loaded.cargo)
        assertEquals(PendingDeviceEnrollment("req-1", "claim-1", "https://hub.example", 99L), loaded.pendingDeviceEnrollment)
        // deviceId is never passed to save, yet repeated loads return the same value.
        assertEquals(loaded.deviceId, TrackingPreferences(context).load().deviceId)
        // The token and claim are in the encrypted store, never in the plain preference file.
        val plain = context.getSharedPreferences("tracking_connection", Context.MODE_PRIVATE).all.values
        // Only whole stored values are compared, so the check catches exact matches, not a token
        // embedded in a longer string.
        assertFalse(plain.any { it == "token-1" || it == "claim-1" })
        assertNull(loaded.stationEnrollment)
    }
}
