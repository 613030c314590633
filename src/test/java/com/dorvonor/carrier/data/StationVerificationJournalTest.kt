/*
 * Keeps two deliveries' pending QR verifications in StationVerificationJournal and reads them back
 * through a new encrypted instance. prepare returns the same entry for the same scope and token.
 * recoverable lists pending entries for a server, organization and device, and
 * hasPendingForInstall stays true until every entry is cleared.
 */
package com.dorvonor.carrier.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class StationVerificationJournalTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    @Test
    fun twoDeliveriesKeepTheirOwnPendingQrRequest() {
        // The first scope writes the server with a trailing slash and the second without one;
        // recoverable, queried without the slash, still finds both.
        val first = StationVerificationScope("https://hub.example/", "org-1", "trip-1", "session-1", "android-1", 10L)
        val second = StationVerificationScope("https://hub.example", "org-1", "trip-2", "session-2", "android-1", 20L)
        val journal = StationVerificationJournal.encrypted(context)

        val a = journal.prepare(first, "qr-token-a")
        val b = journal.prepare(second, "qr-token-b")

        // A fresh journal reads both back from the encrypted store, each under its own delivery.
        val reopened = StationVerificationJournal.encrypted(context)
        assertEquals(a, reopened.pending(first))
        assertEquals(b, reopened.pending(second))
        assertNotEquals(a.verificationId, b.verificationId)
        assertEquals(a, reopened.prepare(first, "qr-token-a"))   // the same scan keeps its id
        // Both come back in the order they were prepared.
        assertEquals(listOf(a, b), reopened.recoverable("https://hub.example", "org-1", "android-1"))

        // Clearing one delivery leaves the other delivery's pending entry intact.
        reopened.clear(a)
        assertNull(reopened.pending(first))
        assertEquals(b, reopened.pending(second))
        assertTrue(reopened.hasPendingForInstall())
        reopened.clear(b)
        assertFalse(reopened.hasPendingForInstall())
    }
}
