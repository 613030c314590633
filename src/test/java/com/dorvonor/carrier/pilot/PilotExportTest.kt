/*
 * Checks that exportTrackFile writes GPX only for a finished run. While the store is still
 * collecting it throws IllegalArgumentException. Once collecting is off and a COMPLETE snapshot is
 * saved, it writes the track to the chosen document, starting a new segment across a long gap
 * between fixes, and returns the number of points written.
 */
package com.dorvonor.carrier.pilot

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PilotExportTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun onlyAFinishedRunExportsItsGpsAsGpx() = runBlocking {
        PilotStore(context).use { store ->
            val start = 1_700_000_000_000L
            store.beginPilotRun(start)
            // Fixes are appended only while collecting is "true", and append returns true when a
            // fix is kept.
            store.put("collecting", "true")
            assertTrue(store.append(pilotFix(start + 5_000)))
            // 90 s without a fix: the GPX starts a new segment there.
            assertTrue(store.append(pilotFix(start + 95_000)))
            // The document the user picked (ACTION_CREATE_DOCUMENT).
            val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Arun-1.gpx")
            val file = ByteArrayOutputStream()
            // Writes to the URI land in the in-memory buffer for inspection.
            shadowOf(context.contentResolver).registerOutputStream(uri, file)

            // The nested runBlocking is needed because assertThrows takes a plain lambda and
            // exportTrackFile is a suspend function.
            assertThrows(IllegalArgumentException::class.java) { runBlocking { exportTrackFile(store, context, uri) } }

            // Export is allowed only with collecting off and a COMPLETE snapshot saved.
            store.put("collecting", "false")
            store.saveSnapshot(pilotSnapshot("COMPLETE", nextVisit = 2))
            // The returned count has to equal the number of track points in the file.
            assertEquals(3, exportTrackFile(store, context, uri))
            val gpx = file.toString(Charsets.UTF_8.name())
            assertEquals(3, Regex("<trkpt ").findAll(gpx).count())
            // The 90 s gap splits the track into two segments.
            assertEquals(2, Regex("<trkseg>").findAll(gpx).count())
        }
    }
}
