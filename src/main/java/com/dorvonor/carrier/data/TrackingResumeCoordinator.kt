/*
 * Decides whether GPS tracking for a stored delivery may resume by reconciling local records with
 * the server first. prepare checks that the stored run matches, reads the server state, and
 * replays a stored completion request. It then settles any pending station verification,
 * reconciles queued location events in chunks of 50, and does a final read to get the resume
 * sequence and proof. reconcileCompleted does the same backlog work for a trip the server already
 * reports as delivered, but never resumes GPS. Every network call is an injected function and is
 * bracketed by stillRequested checks, and any thrown exception becomes a Blocked result, so
 * unconfirmed records stay in the store, journal and queue.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.TrackingRunConfig
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof

/**
 * Reconciles a stored delivery, its pending station verification, stored completion and queued GPS
 * events with the server before GPS may resume.
 */
class TrackingResumeCoordinator(
    private val store: DeliveryRecoveryStore,
    private val journal: StationVerificationJournal,
    private val queue: FileBackedOfflineQueue,
    private val reconcile: (TrackingRunConfig, List<QueuedLocation>, String?, DurableCompletion?) -> ReconciliationOutcome = { run, events, token, completion ->
        TrackingReconciliationApi().reconcile(run, events, token, completion)
    },
    private val verify: (TrackingRunConfig, PendingStationVerification) -> StationApiOutcome<VerifiedStationArrivalProof> = { run, request ->
        StationApiClient().verify(
            run.server.baseUrl,
            run.server.bearerToken,
            request.token,
            request.verificationId,
            run.session,
            run.deviceId
        )
    },
    private val complete: (TrackingRunConfig, DurableCompletion) -> TrackingApiOutcome = { run, command ->
        TrackingApiClient().complete(run, command.id, command.proofId, command.requestedAtEpochMillis)
    },
    private val upload: (TrackingRunConfig, List<String>) -> TrackingApiOutcome = { run, events ->
        TrackingApiClient().upload(run, events)
    },
    private val validateDelivered: (TrackingRunConfig, TrackingApiResponse) -> Unit = { _, _ -> },
) {
    /**
     * Reconciles the local backlog of a delivery that the server already reports as delivered.
     * Only replays historical events; GPS is never resumed by this path.
     */
    fun reconcileCompleted(
        run: TrackingRunConfig,
        stillRequested: () -> Boolean = { true },
    ): TrackingResumeResult {
        // A ReconcileFailure keeps its own message in the Blocked text. Any other exception,
        // including failed require or check calls, gets a generic Blocked message.
        return try {
            val scope = StationVerificationScope.from(run.server.baseUrl, run.session, run.deviceId)
            val stored = store.find(scope)
            // The stored run is compared with the incoming run after its bearer token is blanked,
            // so only the token may differ. A missing record (null) also fails this require.
            require(stored?.run == run.copy(server = run.server.copy(bearerToken = "")))
            val preview = queue.snapshot(run.session)
            // This first read with no events confirms the trip is DELIVERED and not resumable
            // before any queue entry is acknowledged.
            reconcileCompletedRead(stillRequested, run, scope, emptyList())
            // Events are sent in groups of at most 50. For example, 120 queued events produce
            // reconcile calls with 50, 50 and 20 events.
            preview.chunked(50).forEach { chunk ->
                val reconciliation = reconcileCompletedRead(stillRequested, run, scope, chunk)
                // Any other status aborts the whole method. Chunks handled earlier remain
                // acknowledged.
                if (reconciliation.events.any { it.status !in setOf("ACCEPTED", "HISTORICAL_REPLAY_REQUIRED") }) {
                    throw ReconcileFailure(
                        "완료 후 남은 위치 기록은 자동 대사할 수 없습니다. 좌표 없는 영수증을 포함해 기록을 보존했으며 관리자 확인이 필요합니다."
                    )
                }
                // Accepted events leave the queue at once, even if a later step in this chunk
                // fails.
                queue.acknowledge(reconciliation.events.filter { it.status == "ACCEPTED" }.map { it.eventId }.toSet())
                val replayIds = reconciliation.events
                    .filter { it.status == "HISTORICAL_REPLAY_REQUIRED" }
                    .map { it.eventId }
                    .toSet()
                val replay = chunk.filter { it.eventId in replayIds }
                // A non-replayable event throws IllegalArgumentException, which becomes the
                // generic Blocked message.
                replay.forEach { require(it.replayable) }
                if (replay.isEmpty()) return@forEach
                // Checking before and after the upload makes a cancelled request throw instead of
                // acting on the result.
                check(stillRequested())
                val batch = upload(run, replay.map { it.json })
                check(stillRequested())
                when (batch) {
                    is TrackingApiOutcome.Failure -> throw ReconcileFailure(batch.message)
                    is TrackingApiOutcome.Success -> {
                        // The replay response goes through the same delivered validation and store
                        // acknowledgement as a reconcile read.
                        validateDelivered(run, batch.response)
                        store.acknowledgeReconciled(scope, batch.response)
                        // Accepted and duplicate IDs together must equal the replay set exactly.
                        // For example, replayIds {a,b} with accepted {a} and duplicate {b} passes,
                        // while a missing or extra ID fails and leaves the queue untouched.
                        val acknowledged = batch.response.acceptedEventIds + batch.response.duplicateEventIds
                        require(acknowledged == replayIds)
                        queue.acknowledge(replayIds)
                    }
                }
            }
            // A closing read after the uploads confirms the server still reports a delivered,
            // non-resumable trip.
            reconcileCompletedRead(stillRequested, run, scope, emptyList())
            require(queue.snapshot(run.session).isEmpty())
            // The queue is marked reconciled only after the live queue is confirmed empty.
            store.markQueueReconciled(scope)
            TrackingResumeResult.Delivered(
                "완료 전에 기록한 미전송 위치까지 서버에 확인했습니다. GPS 수집이나 배송 완료·재고 처리를 다시 실행하지 않았습니다."
            )
        } catch (failure: ReconcileFailure) {
            TrackingResumeResult.Blocked("${failure.message} GPS는 켜지지 않습니다.")
        } catch (e: Exception) {
            TrackingResumeResult.Blocked("완료 배송의 원래 기록을 대조하지 못했습니다. 미확정 기록을 보존했으며 GPS는 켜지지 않습니다.")
        }
    }

    // The pending verification ID and stored completion are re-read on every call, because earlier
    // steps may have changed the journal or the store.
    private fun reconcileCompletedRead(
        stillRequested: () -> Boolean,
        run: TrackingRunConfig,
        scope: StationVerificationScope,
        events: List<QueuedLocation>,
    ): TrackingReconciliation {
        check(stillRequested())
        val pending = journal.pending(scope)
        val result = reconcile(
            run,
            events,
            pending?.verificationId,
            store.find(scope)?.completion,
        )
        check(stillRequested())
        val read = when (result) {
            is ReconciliationOutcome.Failure -> throw ReconcileFailure(result.message)
            is ReconciliationOutcome.Success -> result.value
        }
        // Only a delivered, non-resumable trip without a completion conflict is accepted here.
        require(read.response.tripStatus == "DELIVERED" && !read.resumeAllowed)
        // A completion conflict is rejected even when the trip is delivered.
        require(read.completionStatus != "CONFLICT")
        validateDelivered(run, read.response)
        // Every successful read is recorded in the store before the caller looks at its events.
        store.acknowledgeReconciled(scope, read.response)
        return read
    }

    // The public entry point turns every failure into Blocked. Exceptions never reach the caller.
    fun prepare(
        run: TrackingRunConfig,
        stillRequested: () -> Boolean = { true },
    ): TrackingResumeResult {
        return try {
            prepareChecked(run, stillRequested)
        } catch (failure: ReconcileFailure) {
            TrackingResumeResult.Blocked("${failure.message} GPS는 시작하지 않았으며 저장 기록을 보존했습니다.")
        } catch (e: Exception) {
            TrackingResumeResult.Blocked("원래 배송과 저장 기록을 안전하게 대조하지 못했습니다. 기록을 보존했으며 GPS를 시작하지 않았습니다.")
        }
    }

    private fun prepareChecked(
        run: TrackingRunConfig,
        stillRequested: () -> Boolean,
    ): TrackingResumeResult {
        val scope = StationVerificationScope.from(run.server.baseUrl, run.session, run.deviceId)
        // A missing stored delivery throws, which gives the generic Blocked message.
        val stored = requireNotNull(store.find(scope))
        require(stored.run == run.copy(server = run.server.copy(bearerToken = "")))
        // A delivery already marked delivered locally returns without any network call.
        if (stored.deliveredAtEpochMillis != null) {
            return TrackingResumeResult.Delivered("이미 완료를 확인한 배송입니다. GPS를 다시 시작하지 않습니다.")
        }

        val pendingBeforeResume = queue.snapshot(run.session)
        val maxPendingSequence = pendingBeforeResume.maxOfOrNull { it.sequence }
        // Passes the highest queued sequence, or 0 when the queue is empty, before any server
        // call.
        store.advanceSequence(scope, maxPendingSequence ?: 0L)
        var reconciliation = reconcileRead(stillRequested, run, scope, emptyList())
        // deliveredResult returns non-null only when the server reports DELIVERED. That check
        // follows every read in this method.
        reconciliation.deliveredResult(run, scope)?.let { return it }
        if (
            reconciliation.completionStatus == "CONFLICT" ||
            reconciliation.verificationStatus == "DIFFERENT"
        ) {
            // Neither conflict is resolved by retrying or submitting another station token.
            return TrackingResumeResult.Blocked(
                "서버 인증·완료 요청이 저장된 요청과 다릅니다. 원본 요청을 보존했습니다. 관리자 대사가 필요합니다."
            )
        }

        // Replay the stored completion request unchanged.
        store.find(scope)?.completion?.let { command ->
            check(stillRequested())
            // The stored command is sent with its original ID, proof ID and request time.
            val completionOutcome = complete(run, command)
            check(stillRequested())
            when (completionOutcome) {
                is TrackingApiOutcome.Success -> {
                    store.acknowledge(scope, completionOutcome.response)
                    return TrackingResumeResult.Delivered("이전 완료 요청이 서버에 확인되었습니다. GPS를 다시 시작하지 않습니다.")
                }
                is TrackingApiOutcome.Failure -> {
                    val code = completionOutcome.code
                    // Only a 409 with one of these two codes leads to a fresh-proof path. For
                    // example, a 409 with another code, or any 5xx, returns Blocked and keeps the
                    // request.
                    val requiresNewTrust = completionOutcome.statusCode == 409 &&
                        code in setOf("STATION_PROOF_EXPIRED", "STATION_PROOF_REQUIRED")
                    if (!requiresNewTrust) {
                        return TrackingResumeResult.Blocked(
                            "${completionOutcome.message} 이전 완료 요청을 보존했습니다. 먼저 연결·승인을 복구해 주세요."
                        )
                    }
                    // After a fresh proof is demanded, the state is re-read so the verification
                    // step below sees the updated statuses.
                    store.requireFreshProof(scope)
                    reconciliation = reconcileRead(stillRequested, run, scope, emptyList())
                    reconciliation.deliveredResult(run, scope)?.let { return it }
                }
            }
        }

        // A pending verification is settled in one of three ways: it is already verified by the
        // server, its proof has expired, or it is verified directly.
        journal.pending(scope)?.let { pending ->
            val verifiedByServer = reconciliation.verificationStatus == "MATCHED" &&
                reconciliation.proofStatus == "VALID"
            if (verifiedByServer) {
                val proof = requireNotNull(reconciliation.proof)
                // The server proof must belong to the pending verification. Otherwise this throws
                // and the journal entry is kept.
                require(proof.verificationId == pending.verificationId)
                store.attachProof(scope, proof)
                journal.clear(pending)
            } else if (
                reconciliation.verificationStatus == "MATCHED" &&
                reconciliation.proofStatus == "EXPIRED"
            ) {
                // An expired proof is dropped so that a fresh scan is required.
                store.requireFreshProof(scope)
                journal.clear(pending)
            } else {
                check(stillRequested())
                // Direct verification is used only when the reconcile read did not report a
                // matched proof.
                val verified = verify(run, pending)
                check(stillRequested())
                when (verified) {
                    is StationApiOutcome.Success -> {
                        require(verified.value.verificationId == pending.verificationId)
                        store.attachProof(scope, verified.value)
                        journal.clear(pending)
                    }
                    is StationApiOutcome.Failure -> {
                        // Only a failure that permits QR replacement drops the pending request.
                        // Any other failure blocks and keeps it.
                        if (verified.permitsQrReplacement) {
                            // The pending QR request is replaced by a fresh scan.
                            store.requireFreshProof(scope)
                            journal.clear(pending)
                        } else {
                            return TrackingResumeResult.Blocked(
                                "${verified.message} 미확정 QR 요청을 보존했으며 GPS는 시작하지 않습니다."
                            )
                        }
                    }
                }
            }
        }

        // Uses the snapshot taken before the first read. Here the replay status is
        // REPLAY_REQUIRED, not HISTORICAL_REPLAY_REQUIRED as in reconcileCompleted.
        pendingBeforeResume.chunked(50).forEach { chunk ->
            val chunkReconciliation = reconcileRead(stillRequested, run, scope, chunk)
            chunkReconciliation.deliveredResult(run, scope)?.let { return it }
            if (
                chunkReconciliation.events.any {
                    it.status !in setOf("ACCEPTED", "REPLAY_REQUIRED")
                }
            ) {
                return TrackingResumeResult.Blocked(
                    "미전송 기록의 순서·내용을 서버와 확인할 수 없습니다. 원본 보존기간이 지난 기록을 포함해 대사 영수증을 보존했습니다. 관리자 확인이 필요합니다."
                )
            }
            val accepted = chunkReconciliation.events
                .filter { it.status == "ACCEPTED" }
                .map { it.eventId }.toSet()
            // Accepted events of this chunk are acknowledged before the replay checks below, so
            // they stay removed even if the chunk then blocks.
            queue.acknowledge(accepted)

            val replayIds = chunkReconciliation.events
                .filter { it.status == "REPLAY_REQUIRED" }
                .map { it.eventId }.toSet()
            val replay = chunk.filter { it.eventId in replayIds }
            // If any replay event is not replayable, the whole chunk blocks before anything is
            // uploaded.
            if (replay.any { !it.replayable }) {
                return TrackingResumeResult.Blocked(
                    "원본 보존기간이 만료된 미확정 GPS 기록은 재전송할 수 없습니다. 좌표 없는 대사 영수증을 보존했습니다. 관리자 대사가 필요합니다."
                )
            }
            if (replay.isNotEmpty()) {
                check(stillRequested())
                val uploaded = upload(run, replay.map { it.json })
                check(stillRequested())
                when (uploaded) {
                    is TrackingApiOutcome.Failure -> {
                        return TrackingResumeResult.Blocked(
                            "${uploaded.message} 원래 전송 ID·순서를 보존했습니다. GPS는 시작하지 않습니다."
                        )
                    }
                    is TrackingApiOutcome.Success -> {
                        // The upload response must name the same organization, trip, session and
                        // device as this run.
                        require(
                            uploaded.response.organizationId == run.session.organizationId &&
                                uploaded.response.tripId == run.session.tripId &&
                                uploaded.response.sessionId == run.session.sessionId &&
                                uploaded.response.deviceId == run.deviceId
                        )
                        // Accepted and duplicate IDs must cover exactly the requested replay IDs
                        // before they are removed from the queue.
                        require(uploaded.response.acceptedEventIds + uploaded.response.duplicateEventIds == replayIds)
                        queue.acknowledge(replayIds)
                    }
                }
            }
        }
        // The live queue must be empty here, so events enqueued after the snapshot throw and block
        // the resume.
        require(queue.snapshot(run.session).isEmpty())

        // Start from the server's current trusted state instead of the local previous instant.
        reconciliation = reconcileRead(stillRequested, run, scope, emptyList())
        reconciliation.deliveredResult(run, scope)?.let { return it }
        if (!reconciliation.resumeAllowed) {
            return TrackingResumeResult.Blocked(
                "서버가 기존 배송의 재개를 허용하지 않았습니다 (${reconciliation.blockReason ?: "미확정 요청"}). 기록을 보존했습니다."
            )
        }
        // Any status other than EXPIRED, NONE or VALID leaves the stored proof unchanged.
        when (reconciliation.proofStatus) {
            "EXPIRED", "NONE" -> {
                // Without a valid server-side proof, a fresh scan is required.
                store.requireFreshProof(scope)
            }
            "VALID" -> {
                val proof = requireNotNull(reconciliation.proof)
                store.attachProof(scope, proof)
            }
        }
        // The ready sequence is whatever advanceSequence returns for the server's last sequence.
        val sequence = store.advanceSequence(scope, reconciliation.lastSequence)
        check(stillRequested())
        // The store is re-read so the returned proof reflects the attach or fresh-proof step just
        // above.
        val ready = store.find(scope)
        return TrackingResumeResult.Ready(sequence, ready?.proof)
    }

    // Same read as reconcileCompletedRead, but without its delivered and conflict requirements.
    // Callers make those decisions.
    private fun reconcileRead(
        stillRequested: () -> Boolean,
        run: TrackingRunConfig,
        scope: StationVerificationScope,
        events: List<QueuedLocation>,
    ): TrackingReconciliation {
        check(stillRequested())
        val pendingVerification = journal.pending(scope)
        val result = reconcile(
            run,
            events,
            pendingVerification?.verificationId,
            store.find(scope)?.completion,
        )
        check(stillRequested())
        return when (result) {
            is ReconciliationOutcome.Success -> result.value
            is ReconciliationOutcome.Failure -> throw ReconcileFailure(result.message)
        }
    }

    // Returns null when the server does not report DELIVERED. Otherwise it settles local state and
    // returns a Delivered result.
    private fun TrackingReconciliation.deliveredResult(
        run: TrackingRunConfig,
        scope: StationVerificationScope,
    ): TrackingResumeResult.Delivered? {
        if (response.tripStatus != "DELIVERED") return null
        validateDelivered(run, response)
        // The delivery was found at the start of prepareChecked, so it must still exist here.
        val delivery = requireNotNull(store.find(scope))
        if (
            delivery.completion != null &&
            completionStatus != "MATCHED"
        ) {
            // The server reports delivered, but the locally stored completion does not match.
            // Keep it for administrator reconciliation and never start GPS.
            return TrackingResumeResult.Delivered(
                "서버에서는 이미 완료된 배송입니다. 저장된 완료 요청이 달라 관리자 대사가 필요합니다. GPS는 시작하지 않습니다."
            )
        }
        // Server state is recorded only when there is no stored completion, or when the stored
        // completion matches.
        store.acknowledgeReconciled(scope, response)
        // Clear the pending verification only when the server proof belongs to it.
        val currentPendingVerification = journal.pending(scope)
        if (
            currentPendingVerification != null &&
            currentPendingVerification.verificationId == proof?.verificationId
        ) {
            // A pending verification whose ID differs from the server proof stays in the journal.
            journal.clear(currentPendingVerification)
        }
        return TrackingResumeResult.Delivered(
            "서버 배송 완료를 확인했습니다. 미전송 기록은 대사 전까지 보존하며 GPS를 다시 시작하지 않습니다."
        )
    }

    // This is private, so only this class raises it. Its message is placed in front of the Blocked
    // text.
    private class ReconcileFailure(override val message: String) : Exception(message)
}
