/*
 * Checks that validatePilotPlan refuses a destination outside the region loaded from the app's
 * context, throwing IllegalArgumentException with the user-facing message.
 */
package com.dorvonor.carrier.pilot

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PilotPlanTest {
    /**
     * The region comes from the application context, the same way the activity loads it.
     */
    private val ring = pilotRegion(ApplicationProvider.getApplicationContext())

    @Test
    fun aDestinationOutsideSouthKoreaIsRefused() {
        val refused = assertThrows(IllegalArgumentException::class.java) {
            // These coordinates lie outside the region, so validation throws before the plan is
            // accepted.
            validatePilotPlan(pilotRoutePlan(pilotPlace("평양", 125.7625, 39.0392)).toString(), ring)
        }
        assertEquals("대한민국 안에서 선택해 주세요.", refused.message)
    }
}
