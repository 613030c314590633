/*
 * Checks the ammunition request form, builds a JSON payload that depends on the request kind, and
 * submits it as a draft. Control runs in this order: read the loaded snapshot and chosen site,
 * check the quantity range and the site hold, and build the kind-specific payload. The draft is
 * then written to the journal, proposed to the server, and the receipt is saved. Finally the
 * quantity and reason fields are cleared, shared state is refreshed and a notice is set. Every
 * failed check throws through require, so nothing is journaled or sent.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionFieldIssue
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.AmmunitionLotStock
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileAmmunitionJson
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.data.StoredAmmunitionCensus
import com.dorvonor.carrier.data.StoredAmmunitionNote
import com.dorvonor.carrier.data.StoredAmmunitionRequest
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal suspend fun submitAmmunitionRequest(
    holdBlocksRequest: Boolean,
    issue: AmmunitionFieldIssue?,
    lot: AmmunitionLotStock?,
    snapshotState: MutableState<AmmunitionFieldSnapshot?>,
    siteIdState: MutableState<String>,
    quantityState: MutableState<String>,
    kindState: MutableState<String>,
    reasonState: MutableState<String>,
    recipientState: MutableState<String>,
    newLotState: MutableState<Boolean>,
    skuState: MutableState<String>,
    descriptionState: MutableState<String>,
    caliberState: MutableState<String>,
    manufacturerState: MutableState<String>,
    lotNumberState: MutableState<String>,
    receiptReferenceState: MutableState<String>,
    journal: MobileAmmunitionJournal,
    recordsState: MutableState<List<StoredAmmunitionRequest>>,
    api: MobileCustodyApi,
    account: MobileAccount,
    server: ServerConfig,
    authority: MobileAuthority,
    noteRecordsState: MutableState<List<StoredAmmunitionNote>>,
    censusRecordsState: MutableState<List<StoredAmmunitionCensus>>,
    chosenIssueState: MutableState<AmmunitionIssueDetail?>,
    issueIdState: MutableState<String>,
    lotIdState: MutableState<String>,
    noticeState: MutableState<String?>
) {
    // A snapshot must already be loaded, and single throws unless exactly one site matches the
    // selected site id.
    val snapshot = requireNotNull(snapshotState.value)
    val site = snapshot.sites.single { it.id == siteIdState.value }
    // A non-numeric quantity throws here, before the hold check, so a blank quantity fails first
    // even on a held site.
    val quantity = requireNotNull(quantityState.value.toIntOrNull())
    require(!holdBlocksRequest) { "이 거점은 차이 조사 중입니다. 조사 마감 후 다시 요청해 주세요." }
    val kind = kindState.value
    // Only STOCKTAKE accepts zero. A count of 0 passes for STOCKTAKE and fails for ISSUE, and the
    // upper limits are 5000 and 1000.
    val quantityRange = if (kind == "STOCKTAKE") {
        val first = 0
        (first..5000)
    } else {
        val first = 1
        (first..1000)
    }
    require(quantity in quantityRange) { "수량 범위를 확인해 주세요." }
    val payload = JSONObject()
        .put("kind", kind)
        .put("reason", reasonState.value.trim())
    // A kind that matches no branch leaves the payload with only kind and reason.
    when (kind) {
        "RECEIVE" -> {
            val lotJson = if (newLotState.value) {
                val sku = skuState.value.trim()
                // The SKU must start with a letter or digit and be 1 to 96 characters of letters,
                // digits, dot, underscore, colon or hyphen.
                require(Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,95}").matches(sku))
                val description = descriptionState.value.trim()
                require(description.isNotBlank())
                val caliber = caliberState.value.trim()
                require(caliber.isNotBlank())
                val manufacturer = manufacturerState.value.trim()
                require(manufacturer.isNotBlank())
                val lotNumber = lotNumberState.value.trim()
                require(lotNumber.isNotBlank())
                JSONObject().put("lotId", "LOT-${UUID.randomUUID()}").put("sku", sku)
                    .put("description", description).put("caliber", caliber)
                    .put("manufacturer", manufacturer).put("lotNumber", lotNumber)
            } else {
                val selected = requireNotNull(lot) { "로트를 선택하거나 새 로트를 입력해 주세요." }
                // An existing lot is copied from its raw JSON with the per-site positions removed,
                // so stock figures are not sent back.
                JSONObject(selected.raw).also { it.remove("positions") }
            }
            val batch = UUID.randomUUID().toString()
            val itemPayloads = JSONArray()
            // One item is made per unit, all sharing the batch id. A quantity of 3 gives
            // AMMO-batch-1 through AMMO-batch-3, with matching APP tracking codes.
            for (index in 1..quantity) {
                itemPayloads.put(
                    JSONObject().put("assetId", "AMMO-$batch-$index")
                        .put("trackingCode", "APP-$batch-$index")
                )
            }
            payload.put("lot", lotJson).put("positionId", site.id)
                .put("receiptReference", receiptReferenceState.value.trim())
                .put("items", itemPayloads)
            // The receipt reference is checked after it is written, so a blank or whitespace value
            // fails here.
            require(payload.getString("receiptReference").isNotBlank())
        }
        "ISSUE" -> {
            val selected = requireNotNull(lot) { "로트를 선택해 주세요." }
            // Available stock is the first value of the lot's position pair for the selected site.
            // A site with no position counts as 0, so any issue from it fails.
            require(quantity <= (selected.positions[siteIdState.value]?.first ?: 0)) { "가용 수량을 확인해 주세요." }
            payload.put("lotId", selected.id).put("positionId", site.id)
                .put("issueId", "ISSUE-${UUID.randomUUID()}")
                .put("recipient", recipientState.value.trim().also { require(it.isNotBlank()) })
                .put("quantity", quantity)
        }
        "STOCKTAKE" -> {
            val selected = requireNotNull(lot)
            payload.put("lotId", selected.id).put("positionId", site.id)
                .put("countedQuantity", quantity)
        }
        "USE", "RETURN" -> {
            val selected = requireNotNull(issue) { "처리할 불출 기록을 선택해 주세요." }
            // The quantity cannot exceed what is still outstanding on the chosen issue. For
            // example, outstanding 4 allows 1 through 4.
            require(quantity <= selected.outstanding)
            payload.put("issueId", selected.id).put("quantity", quantity)
        }
    }
    val draft = MobileAmmunitionJson.draft(snapshot, site.id, payload)
    // The draft is stored in the journal before any network call, and the records list is reloaded
    // from the journal before the proposal is sent.
    withContext(Dispatchers.IO) { PrepareDraft(journal, draft)() }
    recordsState.value = withContext(Dispatchers.IO) { RecentForIdentity(journal, snapshot)() }
    // If the proposal throws, the receipt is not saved, the form is not cleared and no notice is
    // set.
    val receipt = withContext(Dispatchers.IO) { proposeDraftRaw(api, account, draft) }
    saveReceipt(journal, server, account, recordsState, draft, receipt)
    // Only quantity and reason are cleared, so the site, lot, kind and new-lot fields stay for the
    // next request.
    quantityState.value = ""
    reasonState.value = ""
    refresh(
        api,
        authority,
        account,
        server,
        snapshotState,
        journal,
        noteRecordsState,
        censusRecordsState,
        recordsState,
        chosenIssueState,
        issueIdState,
        siteIdState,
        lotIdState
    )
    // The notice is set only after refresh returns without throwing.
    noticeState.value = "요청을 저장했습니다. 다른 책임자의 승인 후 원장에 반영됩니다."
}
