/*
 * Takes one LOAD through MobileCustodyJournal: register an account, save its approved profile,
 * prepare and save a review, prepare a confirmation, save the receipt, then read everything back
 * from a fresh encrypted journal. Each save takes the object that the previous prepare or save
 * returned, plus the server's JSON reply. The builders below share one organization, authority,
 * device, principal, shipment and grant, so every reply agrees with the scope. inspectForInstall
 * is true after prepareConfirmation and false once the receipt is saved.
 */
package com.dorvonor.carrier.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

/** A load from account registration to its receipt, in the encrypted custody journal. */
@RunWith(RobolectricTestRunner::class)
class MobileCustodyJournalTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val origin = "https://custody.example"
    private val org = "org-1"
    private val authorityId = "4b1f0c2e-8d3a-4f6b-9c1d-2e3f4a5b6c7d"
    private val device = "android-device-1"
    private val principal = "principal-1"
    /**
     * A pack QR naming pack-1, the same pack that the review reply lists in packReferences.
     */
    private val qr = "gps://organizations/org-1/packs/pack-1?v=1"
    /**
     * 64 characters, used both as the review hash and as pack-1's manifest hash.
     */
    private val hash = "a".repeat(64)

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * The shipment binding that MobileCustodyJson.scope turns into the scope and that every outer
     * reply repeats; its nested session uses the snake_case keys of the tracking session.
     */
    private fun binding() = JSONObject()
        .put("organizationId", org).put("authorityId", authorityId).put("uom", "EA")
        .put("shipmentId", "shipment-1").put("sourcePositionId", "warehouse-a").put("destinationPositionId", "station-b")
        .put("destinationFingerprint", "F".repeat(32)).put("sku", "sku-1")
        .put("session", JSONObject()
            .put("organization_id", org).put("trip_id", "trip-1").put("session_id", "session-1")
            .put("device_id", device).put("started_at_epoch_ms", 1_000L)
            .put("destination", JSONObject().put("label", "B").put("latitude", 37.5).put("longitude", 127.0).put("radius_m", 100.0))
            .put("cargo", JSONObject().put("description", "boxes").put("quantity", JSONObject.NULL).put("unit", JSONObject.NULL)))

    /**
     * Execution for a SHIPMENT_DELEGATION load whose provenance names the same principal, device,
     * grant-1, shipment-1 and warehouse-a source as the binding.
     */
    private fun execution() = JSONObject().put("schemaVersion", 2).put("mode", "SHIPMENT_DELEGATION")
        .put("actor", JSONObject().put("actorId", principal).put("roles", JSONArray(listOf("WAREHOUSE_OPERATOR"))))
        .put("provenance", JSONObject().put("schemaVersion", 1).put("principalId", principal).put("grantId", "grant-1")
            .put("phase", "LOAD").put("deviceId", device).put("shipmentId", "shipment-1").put("positionId", "warehouse-a")
            .put("actorSessionId", "actor-session-1").put("principalVersion", 1).put("roleVersion", 1).put("grantVersion", 1))

    /**
     * Fields common to the review reply and the receipt reply; each call adds its own fields on
     * top.
     */
    private fun outer(reviewId: String) = JSONObject().put("phase", "LOAD").put("authority", "CONFIGURED_CONTROL_SERVICE")
        .put("organizationId", org).put("authorityId", authorityId).put("binding", binding())
        .put("reviewId", reviewId).put("reviewHash", hash).put("execution", execution())

    /**
     * An APPROVED profile reply for the given request id, with the principal and actor session
     * active until 9000 against a server time of 5000, and with no roles or grants.
     */
    private fun actor(requestId: String) = JSONObject().put("schemaVersion", 1).put("organizationId", org)
        .put("authorityId", authorityId).put("serverNowEpochMs", 5_000L)
        .put("request", JSONObject().put("deviceId", device).put("status", "APPROVED").put("requestId", requestId)
            .put("principalId", principal).put("actorSessionId", "actor-session-1").put("claimedName", "운반자")
            .put("expiresAtEpochMs", 9_000L))
        .put("principal", JSONObject().put("active", true).put("principalId", principal).put("displayName", "운반자").put("version", 1))
        .put("session", JSONObject().put("active", true).put("principalId", principal).put("deviceId", device)
            .put("actorSessionId", "actor-session-1").put("version", 1).put("expiresAtEpochMs", 9_000L))
        .put("roles", JSONArray()).put("grants", JSONArray())

    @Test
    fun registerReviewConfirmAndReceiptSurviveReopening() {
        val journal = MobileCustodyJournal.encrypted(context)
        val authority = MobileAuthority(org, authorityId, 1)
        // The scope gets the origin with a trailing slash, while the identity gets it without one.
        val scope = MobileCustodyJson.scope(binding(), "$origin/", authority, device)
        val identity = CustodyDraftIdentity(origin, authorityId, org, device)

        val account = journal.registerAccount(identity, "운반자", "request-1")
        assertTrue(MobileCustodyJournal.TOKEN.matches(account.token))
        assertTrue(journal.saveProfile(account, actor(account.requestId)).approved)

        val prepared = journal.prepareReview(scope, "LOAD", principal, "grant-1", "review-1", listOf(qr), null)
        // The review reply lists two item ids, matching pieceCount 2 in one pack, and stays
        // PENDING_CONFIRMATION until 60000.
        val reviewed = journal.saveReview(prepared, outer("review-1")
            .put("qrValues", JSONArray(listOf(qr)))
            .put("packReferences", JSONArray().put(JSONObject().put("packHandlingUnitId", "pack-1").put("manifestVersion", 1).put("manifestHash", hash)))
            .put("itemAssetIds", JSONArray(listOf("item-1", "item-2"))).put("packCount", 1).put("pieceCount", 2)
            .put("inventoryJournalDelta", 0).put("status", "PENDING_CONFIRMATION").put("expiresAtEpochMs", 60_000L))
        val confirming = journal.prepareConfirmation(reviewed, "command-1")
        assertTrue(confirming.pending)
        // An unanswered confirmation holds back an app update.
        assertTrue(MobileCustodyJournal.inspectForInstall(context))

        // The result lists the items as item-2, item-1, the reverse of the review's order, and the
        // reopened attempt reports that same order.
        journal.saveReceipt(confirming, outer("review-1").put("commandId", "command-1").put("confirmedAtEpochMs", 7_000L)
            .put("result", JSONObject().put("organizationId", org).put("shipmentId", "shipment-1").put("status", "LOADED")
                .put("itemAssetIds", JSONArray(listOf("item-2", "item-1"))).put("pieceCount", 2).put("packCount", 1)
                .put("replayed", false).put("journalId", "journal-1")))

        // A new journal instance shows that the account, profile and attempt were written to
        // storage, not only held in memory.
        val reopened = MobileCustodyJournal.encrypted(context).state()
        assertEquals(listOf(account.token), reopened.accounts.map { it.token })
        assertEquals(principal, reopened.accounts.single().profile?.principalId)
        val attempt = reopened.attempts.single()
        assertEquals("command-1", attempt.receipt?.commandId)
        assertEquals(listOf("item-2", "item-1"), attempt.receipt?.itemIds)
        assertFalse(attempt.pending)
        assertNull(attempt.rejection)
        assertFalse(MobileCustodyJournal.inspectForInstall(context))
    }
}
