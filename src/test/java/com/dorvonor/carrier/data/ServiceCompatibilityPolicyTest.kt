package com.dorvonor.carrier.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The documents GET /api/v1/service-compatibility answers with, as ServiceCompatibilityApi hands
 * them to the policy (org.json is Android's, hence Robolectric).
 */
@RunWith(RobolectricTestRunner::class)
class ServiceCompatibilityPolicyTest {
    private val organization = "org-custody-presentation-20260922"

    private fun document(service: String = "gps-logistics-realtime-api") =
        """{"schemaVersion":1,"service":"$service","organizationId":"$organization",""" +
        """"apiContract":"custody-2026-09-27","capabilities":["custody.serialized.v1",""" +
        """"custody.journey.v2","custody.empty-return.v1","custody.return-cancel.v1",""" +
        """"custody.return-route.v1"],"observedAtEpochMs":1790000000000}"""

    // Supported and other-organization answers are checked live against the stand-in
    // (ui/ServerCompatibilityPanelTest); these are the answers the stand-in doesn't give.
    @Test
    fun aStationNeedsItsCapabilityAndForeignDocumentsAreRefused() {
        // A delivery server's description lacks the station terminal's capability.
        val station = ServiceCompatibilityPolicy.assess(
            ServiceCompatibilityPolicy.parse(document()), organization, CompatibilityRole.STATION,
        )
        assertEquals(ServiceCompatibilityStatus.MISSING_CAPABILITIES, station.status)
        assertEquals(setOf("station.qr.v1"), station.missingCapabilities)

        // Another service's document, or one with an extra field, is refused outright; the API
        // reports that as INVALID_RESPONSE.
        assertThrows(IllegalArgumentException::class.java) {
            ServiceCompatibilityPolicy.parse(document(service = "another-api"))
        }
        assertThrows(IllegalArgumentException::class.java) {
            ServiceCompatibilityPolicy.parse(document().dropLast(1) + ""","extra":true}""")
        }
    }

    @Test
    fun theCheckedServerFollowsTheSavedRole() {
        val station = ServiceCompatibilityPolicy.target(
            "STATION", "https://carrier.example.org", "https://station.example.org", "https://server.example",
        )
        assertEquals(CompatibilityRole.STATION, station.role)
        assertEquals("https://station.example.org", station.serverUrl)
        val unset = ServiceCompatibilityPolicy.target(null, " ", null, "https://server.example")
        assertEquals(CompatibilityRole.DELIVERY, unset.role)
        assertEquals("https://server.example", unset.serverUrl)
        assertTrue(unset.usesBuildDefault)
    }
}
