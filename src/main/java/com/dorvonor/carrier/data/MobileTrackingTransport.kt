/*
 * Sends tracking calls for the one journal shipment that matches a run. These calls cover start
 * readiness, location upload, outbound route lookup and reconciliation, and a completion response
 * can also be checked against the stored receipt. Each call first resolves the shipment and its
 * account through credential, then builds a fresh MobileCustodyApi for the run's server,
 * organization and device. upload, route and reconcile turn exceptions into Failure outcomes
 * instead of throwing. readiness and requireReceipt throw on any mismatch, and readiness writes
 * the returned shipment back to the journal only after all of its checks pass.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.TrackingRunConfig
import org.json.JSONObject

internal class MobileTrackingTransport(
    private val journal: MobileCustodyJournal,
) {
    /**
     * Throws IllegalArgumentException unless exactly one shipment matches the run, because
     * singleOrNull gives null for zero or several matches. The account is the last one whose
     * identity equals the shipment scope's origin, authority, organization and device, so a later
     * entry for the same identity wins.
     */
    private fun credential(run: TrackingRunConfig): Pair<MobileShipment, MobileAccount> {
        val state = journal.state()
        val shipment = requireNotNull(state.shipments.singleOrNull { MobileCustodyJournal.matches(it.scope, run) })
        val account = requireNotNull(state.accounts.lastOrNull { it.identity == CustodyDraftIdentity(shipment.scope.serverOrigin, shipment.scope.authorityId, shipment.scope.organizationId, shipment.scope.deviceId) })
        return shipment to account
    }

    fun readiness(run: TrackingRunConfig): String {
        val (shipment, account) = credential(run)
        // Blocks the readiness request while any attempt for this scope is still pending, so an
        // unresolved dispatch or handover result is recovered first.
        require(journal.state().attempts.none { it.scope == shipment.scope && it.pending }) { "원래 출고·인수 확정 결과를 먼저 복구해 주세요." }
        val json = MobileCustodyApi(run.server, run.session.organizationId, run.deviceId).tracking(account.token, "start-readiness", shipment.scope)
        val readiness = MobileCustodyJson.shipment(
            json.getJSONObject("shipment"),
            run.server.baseUrl,
            MobileAuthority(shipment.scope.organizationId, shipment.scope.authorityId, 1),
            run.deviceId,
        )
        // The parsed shipment must have the same scope as the stored one before it may overwrite
        // it in the journal.
        require(readiness.scope == shipment.scope)
        val action = json.getString("action")
        require(action in setOf("FIRST_START_ALLOWED", "RECONCILIATION_REQUIRED", "COMPLETED"))
        // The server action must agree with the returned tracking status.
        require(
            when (readiness.tracking.status) {
                "NOT_STARTED" -> action == "FIRST_START_ALLOWED"
                "ACTIVE" -> action == "RECONCILIATION_REQUIRED"
                else -> action == "COMPLETED"
            },
        )
        // The value is not kept; the call is made only for the check it performs on
        // observedAtEpochMs.
        MobileCustodyJson.number(json, "observedAtEpochMs")
        journal.saveShipment(readiness)
        return action
    }

    fun upload(run: TrackingRunConfig, events: List<String>): TrackingApiOutcome {
        return try {
            val (shipment, account) = credential(run)
            // Because this runs inside the try, an empty list ends as the generic retryable
            // Failure below rather than escaping.
            require(events.isNotEmpty())
            val response = MobileCustodyApi(run.server, run.session.organizationId, run.deviceId)
                .tracking(account.token, "ingest", shipment.scope, JSONObject(TrackingApiJson.envelope(run, events)))
            TrackingApiOutcome.Success(TrackingApiJson.parseResponse(response.toString()))
        } catch (error: MobileApiException) {
            // Retryable for 429, for any status of 500 or more, or when there is no status. For
            // example, 404 gives false and 503 gives true.
            TrackingApiOutcome.Failure(error.message.orEmpty(), error.status?.let { status -> status == 429 || status >= 500 } ?: true, error.code, error.status)
        } catch (_: Exception) {
            // Any other exception, including a missing shipment or account from credential, is
            // reported as retryable so the queued events are kept.
            TrackingApiOutcome.Failure("배정된 배송의 위치 전송을 확인하지 못했습니다. 원본을 보존합니다.", true)
        }
    }

    fun route(run: TrackingRunConfig): RouteApiOutcome {
        return try {
            val (shipment, account) = credential(run)
            RouteApiOutcome.Success(
                MobileCustodyApi(run.server, run.session.organizationId, run.deviceId)
                    .outboundRoute(account.token, shipment.scope),
            )
        } catch (error: MobileApiException) {
            val message = when (error.code) {
                "UPSTREAM_NOT_CONFIGURED", "ROUTING_NOT_CONFIGURED" -> "실도로 경로 서버 연결이 설정되지 않았습니다. 관제 담당자에게 라우팅 설정을 요청해 주세요."
                "ROUTE_LOCATION_STALE" -> "최근 GPS 위치가 서버에 동기화되면 경로를 다시 계산합니다."
                "LOCATION_REQUIRED" -> "첫 GPS 서버 동기화를 기다리는 중입니다."
                else -> when (error.status) {
                    401 -> "현재 단말·담당자의 배송 권한을 다시 확인해 주세요."
                    403 -> "현재 단말·담당자의 배송 권한을 다시 확인해 주세요."
                    else -> error.message ?: "실도로 경로를 확인하지 못했습니다."
                }
            }
            // Routing configuration codes never retry. Otherwise 408, 409, 429, 5xx or a missing
            // status retry. For example, ROUTE_LOCATION_STALE with 409 gives true, and 400 gives
            // false.
            val retryable = error.code !in setOf("UPSTREAM_NOT_CONFIGURED", "ROUTING_NOT_CONFIGURED") && (error.status?.let { status -> status == 408 || status == 409 || status == 429 || status >= 500 } ?: true)
            RouteApiOutcome.Failure(error.code, message, retryable)
        } catch (_: Exception) {
            // Non-API exceptions, such as credential failing to find a single shipment, end as a
            // non-retryable context failure.
            RouteApiOutcome.Failure("BOUND_ROUTE_CONTEXT_INVALID", "저장된 원래 배송 배정과 담당자 정보를 확인해 주세요.", false)
        }
    }

    fun reconcile(
        run: TrackingRunConfig,
        events: List<QueuedLocation>,
        verification: String?,
        completion: DurableCompletion?,
    ): ReconciliationOutcome {
        return try {
            // A non-null completion is rejected before any network call and is returned as a
            // Failure carrying this message.
            require(completion == null) { "일반 배송 완료 요청이 섞여 있습니다. 원본을 보존하고 관리자에게 문의해 주세요." }
            val (shipment, account) = credential(run)
            val response = MobileCustodyApi(run.server, run.session.organizationId, run.deviceId)
                .tracking(account.token, "reconcile", shipment.scope,
                    JSONObject(TrackingReconciliationJson.body(run, events, verification, null)))
            ReconciliationOutcome.Success(TrackingReconciliationJson.parse(response.toString(), run, events))
        } catch (error: MobileApiException) {
            ReconciliationOutcome.Failure(error.message.orEmpty(), error.status, error.code)
        } catch (error: Exception) {
            ReconciliationOutcome.Failure(error.message ?: "원래 배정의 위치 대사를 확인하지 못했습니다.")
        }
    }

    /**
     * Throws unless the journal holds a receipt for the run and the response matches it field by
     * field. The fields are organization, trip, session, device, DELIVERED status, completion id,
     * proof id and delivery time, so a server status alone never confirms delivery.
     */
    fun requireReceipt(run: TrackingRunConfig, response: TrackingApiResponse) {
        val receipt = requireNotNull(journal.receiptFor(run)) { "서버 완료 상태만으로 확정하지 않습니다. 앱에서 원래 인수 영수증을 복구해 주세요." }
        require(
            response.organizationId == receipt.scope.organizationId && response.tripId == receipt.scope.tripId &&
                response.sessionId == receipt.scope.sessionId && response.deviceId == receipt.scope.deviceId &&
                response.tripStatus == "DELIVERED" && response.completionId == receipt.commandId &&
                response.arrivalProofId == receipt.proofId && response.deliveredAtEpochMillis == receipt.confirmedAt
        )
    }

}
