/*
 * Runs PilotService under Robolectric with location permission granted, first with no run in
 * PilotStore and then after one begins. Each phase checks the service's running flags, the notice
 * it leaves and the fixes it records. feedFix hands a GPS fix to the shadow LocationManager and
 * drains the main looper, so the service's listener has run before the store is read. Each check
 * opens its own PilotStore and closes it through use.
 */
package com.dorvonor.carrier.pilot

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PilotServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun locationPermission() =
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private fun feedFix(latitude: Double) {
        // Only the latitude comes from the caller; the longitude and an 8 m accuracy are fixed,
        // and the time is the current clock.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            longitude = 126.978
            accuracy = 8f
            time = System.currentTimeMillis()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun runGpsNeedsAnActiveRunAndThenRecordsItsFixes() {
        // No run is in the store yet, so this START must leave the service not running.
        val refused = Robolectric.buildService(PilotService::class.java, Intent().setAction("START")).create().startCommand(0, 1)
        assertFalse(PilotService.running)
        // The refusal's last send has nothing to upload and succeeds; the reason must outlast it.
        Thread.sleep(1_000)
        PilotStore(app).use { store -> assertEquals("진행 중인 운행이 없습니다.", store.get(PilotService.NOTICE)) }
        refused.destroy()

        // begin records pilotFix as the start fix with sequence 1, so the fix fed below becomes
        // sequence 2 and the history reads [1, 2].
        PilotStore(app).use { store -> store.beginPilotRun(System.currentTimeMillis() - 10_000) }
        val service = Robolectric.buildService(PilotService::class.java, Intent().setAction("START")).create().startCommand(0, 1)
        assertTrue(PilotService.running && !PilotService.manual)
        feedFix(37.5670)
        PilotStore(app).use { store ->
            assertEquals("true", store.get("collecting"))
            assertEquals(listOf(1, 2), store.fullHistory().map { it.getInt("sequence") })
        }
        // STOP goes through the same controller as a second start command (id 2) before the
        // service is destroyed.
        service.withIntent(Intent().setAction("STOP")).startCommand(0, 2).destroy()
    }
}
