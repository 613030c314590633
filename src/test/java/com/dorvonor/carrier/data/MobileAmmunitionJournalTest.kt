/*
 * Runs one ISSUE request through MobileAmmunitionJournal across separate journal openings:
 * prepare, record a PENDING receipt, record an APPROVED one, then read it back. Each receipt
 * repeats the draft's command id, action, device and versions, so only status and approver change
 * between calls. inspectForInstall reports true while the receipt is PENDING and false once it is
 * APPROVED.
 */
package com.dorvonor.carrier.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.keystore.AndroidKeyStoreStandIn

/** An ammunition issue request kept in the encrypted SQLite journal until its final receipt. */
@RunWith(RobolectricTestRunner::class)
class MobileAmmunitionJournalTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val identity = AmmunitionIdentity("https://custody.example", "org-1", "authority-1", "device-1", "principal-1", "operator-1")
    /**
     * Kept in UUID form; the same value serves as the draft's commandId and the receipt's
     * operationId.
     */
    private val commandId = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val action = JSONObject().put("kind", "ISSUE").put("reason", "사격 훈련").put("quantity", 2)

    @Before
    fun keystore() = AndroidKeyStoreStandIn.install()

    /**
     * With no approver, approvedBy and resolvedAtEpochMs are JSON null. With an approver, the
     * receipt resolves at 9000, inside its 1000 to 99000 lifetime.
     */
    private fun receipt(status: String, approver: String?) = JSONObject()
        .put("operationId", commandId).put("requestedBy", JSONObject().put("id", "operator-1")).put("action", action)
        .put("requestedFrom", JSONObject().put("channel", "MOBILE").put("principalId", "principal-1").put("deviceId", "device-1")
            .put("positionId", "range-1").put("linkVersion", 3).put("roleVersion", 4))
        .put("itemAssetIds", JSONArray(listOf("asset-1", "asset-2"))).put("systemQuantity", JSONObject.NULL).put("difference", JSONObject.NULL)
        .put("status", status).put("approvedBy", approver?.let { JSONObject().put("id", it) } ?: JSONObject.NULL)
        .put("resolvedAtEpochMs", if (approver == null) JSONObject.NULL else 9_000L)
        .put("createdAtEpochMs", 1_000L).put("expiresAtEpochMs", 99_000L).toString()

    @Test
    fun requestIsKeptUntilAFinalReceiptAndThenNeverReplaced() {
        // The draft is restored from request JSON whose organization, authority, position,
        // principal, link version and role version match the identity and the receipt's
        // requestedFrom block.
        val draft = MobileAmmunitionJson.restore(identity, commandId, 1_000L, JSONObject()
            .put("expectedOrganizationId", "org-1").put("expectedAuthorityId", "authority-1").put("expectedPositionId", "range-1")
            .put("commandId", commandId).put("principalId", "principal-1").put("linkVersion", 3).put("roleVersion", 4)
            .put("action", action).toString())
        MobileAmmunitionJournal(context).use { journal ->
            assertEquals(null, journal.prepare(draft).receipt)
            assertEquals("PENDING", journal.receipt(draft, receipt("PENDING", null)).receipt?.status)
        }
        // A request still awaiting approval holds back an app update.
        assertTrue(MobileAmmunitionJournal.inspectForInstall(context))

        MobileAmmunitionJournal(context).use { journal ->
            assertEquals("APPROVED", journal.receipt(draft, receipt("APPROVED", "approver-9")).receipt?.status)
            // Approval by the requester is refused, and a final receipt is never replaced.
            assertThrows(IllegalArgumentException::class.java) { journal.receipt(draft, receipt("APPROVED", "operator-1")) }
            // Replacing the stored APPROVED receipt raises IllegalStateException, unlike the
            // requester-approval case above, which raises IllegalArgumentException.
            assertThrows(IllegalStateException::class.java) { journal.receipt(draft, receipt("CANCELLED", "approver-9")) }
        }
        // A fourth opening reads back both the unchanged draft and the first final receipt.
        val reopened = MobileAmmunitionJournal(context).use { it.read(identity, commandId) }
        assertEquals(draft, reopened?.original)
        assertEquals("APPROVED", reopened?.receipt?.status)
        assertFalse(MobileAmmunitionJournal.inspectForInstall(context))
    }
}
