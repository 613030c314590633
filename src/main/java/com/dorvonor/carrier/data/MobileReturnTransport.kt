/*
 * Uploads queued return-trip location events by reconciling them with the server in batches, and
 * fetches the return route. Each public method checks the session against its key, then alternates
 * remote calls with the stillCurrent check and the validateLocal re-check of stored state, so a
 * superseded or changed run stops between steps. prepare loads the session through sessionLoader
 * and passes it to synchronize. synchronize reads server state, reconciles pages, replays
 * originals when asked and returns the next sequence once the session's queue is empty. The
 * encrypted factory wires these functions to stored settings, the custody and journey journals and
 * MobileCustodyApi.
 */
package com.dorvonor.carrier.data

import android.content.Context

import com.dorvonor.carrier.domain.BuildServerEndpoint
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingSession

import java.util.concurrent.CancellationException

import org.json.JSONObject

/**
 * The three function parameters hold all access to credentials and the network, so the sync logic
 * here only sees the queue and these callbacks.
 */
class MobileReturnTransport(
    private val queue: FileBackedOfflineQueue,
    private val sessionLoader: (MobileReturnTrackingKey, Boolean) -> MobileReturnSession,
    private val remoteFactory: (MobileReturnTrackingKey, MobileReturnSession) -> MobileReturnRemote,
    private val validateLocal: (MobileReturnTrackingKey, MobileReturnSession) -> Unit,
) {
  /**
   * Fetches the route through a fresh remote, with stored state re-checked both before and after
   * the call, and rejects a route that belongs to a different session.
   */
  fun route(
      key: MobileReturnTrackingKey,
      session: MobileReturnSession,
      stillCurrent: () -> Boolean = { true },
  ): MobileReturnRoute {
    MobileReturnJson.validateSession(session)
    // A session whose derived key differs from the caller's key is refused before any network
    // call.
    require(keyFor(session) == key)
    stillCurrent.ensureCurrent()
    validateLocal(key, session)
    val route = remoteFactory(key, session).route()
    stillCurrent.ensureCurrent()
    validateLocal(key, session)
    require(route.session == session)
    return route
  }

  /**
   * Passes true to sessionLoader so that any pending return attempt, not only a pending FINISH,
   * blocks the sync.
   */
  fun prepare(
      key: MobileReturnTrackingKey,
      stillCurrent: () -> Boolean = { true },
  ): MobileReturnSync {
    stillCurrent.ensureCurrent()
    val session = sessionLoader(key, true)
    stillCurrent.ensureCurrent()
    return synchronize(key, session, stillCurrent)
  }

  /**
   * Returns only when the queue for this session is fully acknowledged; every other exit throws,
   * and the queued records stay in place.
   */
  fun synchronize(
      key: MobileReturnTrackingKey,
      session: MobileReturnSession,
      stillCurrent: () -> Boolean = { true },
  ): MobileReturnSync {
    MobileReturnJson.validateSession(session)
    require(keyFor(session) == key)
    stillCurrent.ensureCurrent()
    validateLocal(key, session)
    val remote = remoteFactory(key, session)
    val read = remote.read()
    // A missing server state means the start request never landed, so the sync stops here instead
    // of uploading.
    val state = requireNotNull(read.state) { "저장된 복귀 세션이 서버에 없습니다. 원래 시작 요청을 복구해 주세요." }
    require(state.session == session)
    stillCurrent.ensureCurrent()
    val tracking = trackingSession(session)
    // Starts from the higher of the server's last sequence and the highest queued sequence, or 0
    // when the queue is empty.
    var maximum = maxOf(
        state.lastSequence,
        queue.snapshot(tracking).maxOfOrNull(QueuedLocation::sequence) ?: 0L,
    )
    // Each pass handles at most BATCH_SIZE events, so one call clears at most 10 × 50 = 500
    // events.
    repeat(MAX_PAGES) {
      stillCurrent.ensureCurrent()
      validateLocal(key, session)
      // Batches always come from the head of the queue, and acknowledged events leave it, so the
      // next pass picks up the following events.
      val snapshot = queue.snapshot(tracking).take(BATCH_SIZE)
      val draft = snapshot.reconcileDraft(session)
      var reconciliation = remote.reconcile(draft)
      stillCurrent.ensureCurrent()
      require(reconciliation.state.session == session)
      // Collects the event IDs the server wants resent in full before it can match them.
      val replay =
          reconciliation.events
              .filter {
                it.status == "REPLAY_REQUIRED" ||
                    it.status == "HISTORICAL_REPLAY_REQUIRED"
              }
              .map { it.event.eventId }
              .toSet()
      // Any status other than accepted or a replay request stops the sync before anything is
      // acknowledged.
      reconciliation.events.forEach {
        if (it.status != "ACCEPTED" &&
                it.status != "REPLAY_REQUIRED" &&
                it.status != "HISTORICAL_REPLAY_REQUIRED"
        )
            throw MobileReturnTrackingBlocked(
                "복귀 위치 원문을 서버 수신 기록과 대조하지 못했습니다. 미전송 기록을 보존했습니다.",
            )
      }
      if (replay.isNotEmpty()) {
        // Resend the originals the server asked for, then reconcile the same batch again.
        val selected = snapshot.filter { replay.contains(it.eventId) }
        // Every requested ID must be in this batch and still replayable; otherwise the server
        // asked for an original this device cannot send.
        require(selected.size == replay.size && selected.all { it.replayable })
        stillCurrent.ensureCurrent()
        validateLocal(key, session)
        remote.ingest(MobileReturnJson.ingestDraft(session, selected.map { it.json }))
        stillCurrent.ensureCurrent()
        validateLocal(key, session)
        // Reconciles the unchanged draft again so the server can now match the resent originals.
        reconciliation = remote.reconcile(draft)
        stillCurrent.ensureCurrent()
      }
      require(reconciliation.state.session == session)
      val accepted = MobileReturnAcknowledgements.accepted(draft, reconciliation)
      // Partial confirmation acknowledges nothing; for example, 49 accepted out of 50 throws and
      // keeps all 50 queued.
      if (accepted.size != snapshot.size) {
        throw MobileReturnTrackingBlocked(
            "서버가 복귀 위치 수신을 모두 확인하지 못했습니다. 원문을 보존했습니다.",
        )
      }
      validateLocal(key, session)
      stillCurrent.ensureCurrent()
      // Re-reads the queue to confirm that each sent record is still stored unchanged before it is
      // removed.
      val currentById = queue.snapshot(tracking).associateBy(QueuedLocation::eventId)
      require(
          snapshot.all {
            val source = currentById[it.eventId]
            source === it || source == it
          },
      ) { "전송 중 위치 원문이 변경되었습니다. 대사를 중단했습니다." }
      // Removal happens only after the server confirmed the whole batch and the local copy was
      // re-verified.
      queue.acknowledge(accepted)
      // For example, with maximum 40, server lastSequence 45 and a batch ending at 47, maximum
      // becomes 47.
      maximum = maxOf(maximum, reconciliation.state.lastSequence, snapshot.maxOfOrNull(QueuedLocation::sequence) ?: 0L)
      // Once the queue is empty, the sync finishes unless the server has neither completed the
      // return nor allowed it to resume.
      if (queue.snapshot(tracking).isEmpty()) {
        if (reconciliation.state.status != MobileReturnStatus.COMPLETED &&
            !reconciliation.resumeAllowed) {
          throw MobileReturnTrackingBlocked("서버가 복귀 위치 공유 재개를 허용하지 않았습니다.")
        }
        // maximum must stay below MAX_SEQUENCE, so maximum + 1 never passes it; maximum 47 gives
        // nextSequence 48.
        require(maximum in 0L until MAX_SEQUENCE) {
          "위치 순번 한도에 도달했습니다. 원문을 보존했습니다."
        }
        return MobileReturnSync(
            session = session,
            state = reconciliation.state,
            queuedCount = 0,
            nextSequence = maximum + 1,
        )
      }
    }
    // Reached when MAX_PAGES passes still leave events queued; the caller must run the sync again.
    throw MobileReturnTrackingBlocked("미전송 복귀 기록이 남아 있습니다. 위치 공유를 다시 눌러 대사를 이어가세요. 아직 GPS는 시작하지 않습니다.")
  }

  companion object {
    const val BATCH_SIZE = 50
    const val MAX_PAGES = 10
    const val MAX_SEQUENCE = 9_007_199_254_740_991L

    /**
     * Turns a false stillCurrent result into a CancellationException, which aborts the current
     * method between steps.
     */
    private fun Function0<Boolean>.ensureCurrent() {
      if (!invoke()) throw CancellationException("Return operation superseded")
    }

    fun trackingSession(session: MobileReturnSession) =
        TrackingSession(
            organizationId = session.context.scope.organizationId,
            tripId = session.tripId,
            sessionId = session.sessionId,
            startedAtEpochMillis = session.startedAtEpochMs,
        )

    /**
     * Builds the key from the session's scope, journey and session ID; the equality checks against
     * the caller's key rely on it.
     */
    fun keyFor(session: MobileReturnSession) =
        MobileReturnTrackingKey(
            identity =
                CustodyDraftIdentity(
                    serverOrigin = session.context.scope.serverOrigin,
                    authorityId = session.context.scope.authorityId,
                    organizationId = session.context.scope.organizationId,
                    deviceId = session.context.scope.deviceId,
                ),
            journeyId = session.context.plan.journeyId,
            sessionId = session.sessionId,
        )

    /**
     * Replayable events go with their full JSON; the rest go as expired entries with ID, sequence
     * and fingerprint, and the fingerprint is null when the field is missing or JSON null.
     */
    private fun List<QueuedLocation>.reconcileDraft(session: MobileReturnSession): MobileReturnBatchDraft {
      val replayable = filter(QueuedLocation::replayable).map(QueuedLocation::json)
      val expired = filterNot(QueuedLocation::replayable).map {
        val root = JSONObject(it.json)
        MobileReturnExpiredEvent(
            eventId = it.eventId,
            sequence = it.sequence,
            payloadFingerprint = root.takeIf { value -> !value.isNull("payload_fingerprint") }
                ?.getString("payload_fingerprint"),
        )
      }
      return MobileReturnJson.reconcileDraft(session, replayable, expired)
    }

    /**
     * Each remote call and each validateLocal call runs access again, so stored settings, account
     * and journey are re-read every time.
     */
    fun encrypted(
        context: Context,
        queue: FileBackedOfflineQueue,
    ): MobileReturnTransport {
      val app = context.applicationContext
      val custody = MobileCustodyJournal.encrypted(app)
      val journeys = MobileJourneyJournal.encrypted(app)

      data class Access(
          val server: ServerConfig,
          val account: MobileAccount,
          val session: MobileReturnSession,
      )

      // Re-checks the stored settings, account and journey against the original return run.
      fun access(
          key: MobileReturnTrackingKey,
          anyPending: Boolean = false,
      ): Access {
        // The stored server URL must validate and normalize to the key's origin, and the stored
        // device must match the key.
        val stored = TrackingPreferences(app).load()
        val endpoint = BuildServerEndpoint.validate(stored.server.baseUrl)
        require(
            endpoint.error == null &&
                endpoint.normalizedUrl == key.identity.serverOrigin &&
                stored.deviceId == key.identity.deviceId &&
                "org-custody-presentation-20260922" == key.identity.organizationId,
        ) {
          "현재 서버·조직·휴대폰 설정이 원래 복귀 운행과 다릅니다. 위치 수집을 중단했습니다."
        }
        // When several accounts share the identity, the last one stored is used.
        val account =
            custody.state().accounts.lastOrNull { it.identity == key.identity }
                ?: throw IllegalArgumentException("원래 업무계정의 인증 기록을 찾지 못했습니다.")
        val profile = requireNotNull(account.profile)
        require(profile.approved && profile.deviceId == key.identity.deviceId) {
          "승인된 업무계정을 먼저 확인해 주세요."
        }
        // No matching entry or more than one matching entry both throw.
        val entry =
            journeys.state().entries.filter {
              CustodyDraftIdentity(
                  it.scope.serverOrigin,
                  it.scope.authorityId,
                  it.scope.organizationId,
                  it.scope.deviceId,
              ) == key.identity &&
                  it.plan?.journeyId == key.journeyId &&
                  it.principalId == profile.principalId
            }.singleOrNull() ?: throw IllegalArgumentException("원래 왕복 운행 계획을 찾지 못했습니다.")
        // With anyPending false, only a pending FINISH attempt blocks access; with true, any
        // pending attempt does.
        require(entry.returnAttempts.none { it.pending && (anyPending || it.draft.action == MobileReturnAction.FINISH) }) {
          "미확정 복귀 요청이 있습니다. 원래 요청 결과를 먼저 복구해 주세요."
        }
        val started = acknowledgedStart(entry)
        val session = requireNotNull(entry.returnSession)
        // The stored return session must be the one recorded on the start receipt and must belong
        // to the approved principal.
        require(
            started.action == MobileReturnAction.START &&
                started.session == session &&
                keyFor(session) == key &&
                session.context.principalId == profile.principalId,
        )
        return Access(stored.server, account, session)
      }

      fun api(access: Access) =
          MobileCustodyApi(
              access.server,
              access.session.context.scope.organizationId,
              access.session.context.scope.deviceId,
          )

      // Confirms the actor with the server, saves the refreshed profile, then runs access again
      // and requires the same session.
      return MobileReturnTransport(
          queue = queue,
          sessionLoader = { key, anyPending ->
            val bound = access(key, anyPending)
            val actor = api(bound)
                .actorMe(MobileAuthority(key.identity.organizationId, key.identity.authorityId, 1), bound.account.token)
            require(actor.approved && actor.principalId == bound.session.context.principalId && actor.deviceId == key.identity.deviceId) {
              "업무계정 승인이 만료되었거나 변경되었습니다. GPS를 시작하지 않았습니다."
            }
            custody.saveProfile(bound.account, JSONObject(actor.raw))
            val refreshed = access(key, anyPending)
            require(refreshed.session == bound.session)
            bound.session
          },
          remoteFactory = { key, session ->
            object : MobileReturnRemote {
              // Re-binds on every call, so a changed stored session makes the next remote call
              // fail.
              private fun bound(): Access =
                  access(key, false).also { require(it.session == session) }

              override fun read(): MobileReturnRead {
                val bound = bound()
                return api(bound)
                    .returnJourney(bound.account.token, session.context, session)
              }

              override fun route(): MobileReturnRoute {
                val bound = bound()
                return api(bound)
                    .returnRoute(bound.account.token, session)
              }

              override fun reconcile(original: MobileReturnBatchDraft): MobileReturnReconciliation {
                val bound = bound()
                return api(bound)
                    .reconcileReturn(bound.account.token, original)
              }

              override fun ingest(original: MobileReturnBatchDraft): MobileReturnIngest {
                val bound = bound()
                return api(bound)
                    .ingestReturn(bound.account.token, original)
              }
            }
          },
          validateLocal = { key, session ->
            require(access(key, false).session == session)
          },
      )
    }

    /**
     * Exactly one non-cancelled START attempt with a receipt is required; none, several or a
     * missing receipt throw.
     */
    internal fun acknowledgedStart(entry: MobileJourneyEntry): MobileReturnCommandReceipt {
      return entry.returnAttempts
          .filter { !it.cancelled && it.draft.action == MobileReturnAction.START }
          .singleOrNull()
          ?.receipt
          ?: throw IllegalArgumentException("암호화된 원래 복귀 시작 영수증을 먼저 복구해 주세요.")
    }
  }
}
