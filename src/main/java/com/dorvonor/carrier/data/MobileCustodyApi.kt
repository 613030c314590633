/*
 * Wraps the mobile custody, journey, return and ammunition HTTP endpoints of one server for one
 * organization and device. Each public method builds an endpoint path and query, usually led by
 * the expected organization and authority ids. It then hands the request to call or callRaw, which
 * send a GET or POST with the server bearer, organization and device headers and an optional actor
 * token. Write methods that take a draft first rebuild the draft from its own request body and
 * require the result to equal it. They then send that body's exact bytes and match the answer back
 * to the draft. Journey and return methods also require the draft's scope to name this client's
 * server, organization and device before any connection is opened.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.ServerConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Holds only the server configuration and the organization and device ids, none of which change
 * after construction. The ids go out as headers on every request and are what journey scopes are
 * compared against.
 */
class MobileCustodyApi(
    private val server: ServerConfig,
    private val organizationId: String,
    private val deviceId: String,
) {
    /**
     * Sent without an actor token, so the actor token header is omitted. The parser receives this
     * client's organization id along with the response.
     */
    fun context(): MobileAuthority = MobileCustodyJson.authority(
        call("/api/v1/mobile/access/context"), organizationId,
    )

    /**
     * Posts the caller's request object with the actor token; the parser gets the authority and
     * this client's device id together with the response.
     */
    fun actorRequest(
        authority: MobileAuthority,
        token: String,
        request: JSONObject,
    ): MobileActorProfile = MobileCustodyJson.actor(
        call("/api/v1/mobile/access/request", token, request), authority, deviceId,
    )

    /**
     * Parses the same profile type as actorRequest, but through a GET whose query carries the
     * authority's expected ids.
     */
    fun actorMe(
        authority: MobileAuthority,
        token: String,
    ): MobileActorProfile = MobileCustodyJson.actor(
        call("/api/v1/mobile/access/me?${query(authority)}", token), authority, deviceId,
    )

    /**
     * Asks for at most 20 summaries per page and accepts up to 256 KiB (262,144 bytes) of response
     * instead of the 2 MiB default.
     */
    fun shipmentSummaries(
        authority: MobileAuthority,
        token: String,
        principalId: String,
        cursor: String? = null,
    ): MobileShipmentPage {
        // The caller's cursor goes through MobileShipmentPageJson.cursor, and only that result is
        // URL-escaped into the query; a null cursor adds no cursor parameter and so requests the
        // first page.
        val opaqueCursor = cursor?.let(MobileShipmentPageJson::cursor)
        val cursorQuery = opaqueCursor?.let { "&cursor=${escape(it)}" }.orEmpty()
        val response = call(
            "/api/v1/mobile/custody/shipment-summaries?${query(authority)}&limit=20$cursorQuery",
            token,
            maxResponseBytes = 262_144,
        )
        // The identity binds the parsed page to the server origin, authority, organization, device
        // and principal, and the caller's untransformed cursor is passed alongside it.
        return MobileShipmentPageJson.parse(
            response,
            MobileShipmentPageIdentity(
                CustodyDraftIdentity(
                    server.baseUrl.trimEnd(*charArrayOf('/')),
                    authority.authorityId,
                    authority.organizationId,
                    deviceId,
                ),
                principalId,
            ),
            cursor,
        )
    }

    fun shipment(
        authority: MobileAuthority,
        token: String,
        shipmentId: String,
    ): MobileShipment {
        val shipment = MobileCustodyJson.shipment(
            call(
                "/api/v1/mobile/custody/shipment?${query(authority)}&shipmentId=${escape(shipmentId)}",
                token,
            ),
            server.baseUrl,
            authority,
            deviceId,
        )
        // The answer must describe the shipment that was asked for; any other shipment id makes
        // require throw IllegalArgumentException instead of returning it.
        require(shipment.scope.shipmentId == shipmentId)
        return shipment
    }

    /**
     * phasePath runs while the path string is built, so a phase other than LOAD or RECEIVE throws
     * IllegalStateException before any connection is opened; the same holds for confirm and
     * reconcile.
     */
    fun review(token: String, phase: String, body: JSONObject): JSONObject =
        call("/api/v1/mobile/custody/${phasePath(phase)}/review", token, body)

    fun confirm(token: String, phase: String, body: JSONObject): JSONObject =
        call("/api/v1/mobile/custody/${phasePath(phase)}/confirm", token, body)

    fun reconcile(token: String, phase: String, body: JSONObject): JSONObject =
        call("/api/v1/mobile/custody/${phasePath(phase)}/reconcile-confirmation", token, body)

    /**
     * GET lookup of one review by id, with the id URL-escaped after the authority query.
     */
    fun getReview(authority: MobileAuthority, token: String, reviewId: String): JSONObject =
        call("/api/v1/mobile/custody/review?${query(authority)}&reviewId=${escape(reviewId)}", token)

    fun getCommand(authority: MobileAuthority, token: String, commandId: String): JSONObject =
        call("/api/v1/mobile/custody/command?${query(authority)}&commandId=${escape(commandId)}", token)

    /**
     * The query authority is derived from the scope, so a scope for another server, organization
     * or device throws before the request. The 64 KiB response is turned back into text for
     * MobileJourneyJson.
     */
    fun journey(
        token: String,
        scope: CustodyDraftScope,
        principalId: String,
    ): MobileJourneyResponse {
        val response = call(
            "/api/v1/mobile/custody/journey?${query(journeyAuthority(scope))}" +
                "&shipmentId=${escape(scope.shipmentId)}",
            token,
            maxResponseBytes = 65_536,
        )
        return MobileJourneyJson.response(response.toString(), scope, principalId)
    }

    /**
     * Returns raw text of up to 4 MiB straight to MobileRoadPlanJson, skipping the JSONObject
     * parse that call would do.
     */
    fun roadPlan(token: String, scope: CustodyDraftScope): MobileRoadPlanRead {
        val authority = journeyAuthority(scope)
        return MobileRoadPlanJson.read(
            callRaw(
                "/api/v1/mobile/custody/road-plan?${query(authority)}" +
                    "&shipmentId=${escape(scope.shipmentId)}",
                token,
                maxResponseBytes = 4_194_304,
            ),
            scope,
        )
    }

    /** Sends the drafted request body unchanged, only after it restores to the same draft. */
    fun planJourney(
        token: String,
        original: MobileJourneyPlanDraft,
    ): MobileJourneyPlanReceipt {
        // The returned authority is not used; the call is made only for its scope check.
        journeyAuthority(original.scope)
        // Rebuilding the draft from its request body must give an equal draft. A body edited after
        // drafting, or fields that disagree with it, is therefore refused before sending.
        require(
            MobileJourneyJson.restorePlanDraft(
                original.requestBody,
                original.scope,
                original.principalId,
                original.source,
            ) == original
        )
        // originalBody makes callRaw send the drafted string byte for byte. The JSONObject parsed
        // from it only selects POST and satisfies callRaw's precondition, and invalid JSON fails
        // here before connecting.
        val response = call(
            endpoint = "/api/v1/mobile/custody/journey/plan",
            actorToken = token,
            body = JSONObject(original.requestBody),
            maxResponseBytes = 65_536,
            originalBody = original.requestBody,
        )
        return MobileJourneyJson.receipt(response.toString(), original)
    }

    /**
     * Looks up the outcome of an already drafted plan by its command id with a GET, after the same
     * scope and restore checks as planJourney. The receipt is matched against the same draft.
     */
    fun journeyCommand(
        token: String,
        original: MobileJourneyPlanDraft,
    ): MobileJourneyPlanReceipt {
        val authority = journeyAuthority(original.scope)
        require(
            MobileJourneyJson.restorePlanDraft(
                original.requestBody,
                original.scope,
                original.principalId,
                original.source,
            ) == original
        )
        val response = call(
            endpoint = "/api/v1/mobile/custody/journey/command?${query(authority)}" +
                "&commandId=${escape(original.commandId)}",
            actorToken = token,
            maxResponseBytes = 65_536,
        )
        return MobileJourneyJson.receipt(response.toString(), original)
    }

    fun returnJourney(
        token: String,
        context: MobileReturnContext,
        expectedSession: MobileReturnSession? = null,
    ): MobileReturnRead {
        // Built first so that a foreign scope or an invalid context fails before the expected
        // session is checked.
        val query = returnQuery(context)
        // An expected session must itself validate and belong to exactly this context. With null
        // these checks are skipped and read receives null.
        expectedSession?.let {
            MobileReturnJson.validateSession(it)
            require(it.context == context)
        }
        val response = callRaw(
            endpoint = "/api/v1/mobile/custody/journey/return?$query",
            actorToken = token,
            maxResponseBytes = 65_536,
        )
        return MobileReturnJson.read(response, context, expectedSession)
    }

    /**
     * Adds the session id to the return query and accepts up to 4 MiB, because the raw text goes
     * unparsed to the route parser.
     */
    fun returnRoute(
        token: String,
        session: MobileReturnSession,
    ): MobileReturnRoute = MobileReturnRouteJson.parse(
        callRaw(
            endpoint = "/api/v1/mobile/custody/journey/return/route?" +
                "${returnQuery(session.context)}&sessionId=${escape(session.sessionId)}",
            actorToken = token,
            maxResponseBytes = 4_194_304,
        ),
        session,
    )

    /**
     * Checks the scope against this client, then asks for the route of the scope's shipment and
     * session and parses up to 4 MiB of raw text.
     */
    fun outboundRoute(
        token: String,
        scope: CustodyDraftScope,
    ): RouteApiResponse {
        val authority = journeyAuthority(scope)
        return MobileOutboundRouteJson.parse(
            callRaw(
                endpoint = "/api/v1/mobile/custody/route?" +
                    "${query(authority)}&shipmentId=${escape(scope.shipmentId)}" +
                    "&sessionId=${escape(scope.sessionId)}",
                actorToken = token,
                maxResponseBytes = 4_194_304,
            ),
            scope,
        )
    }

    /**
     * Polls a drafted return command by its id with a GET; the draft must restore from its body
     * before the request is made.
     */
    fun returnCommand(
        token: String,
        original: MobileReturnCommandDraft,
    ): MobileReturnCommandReceipt {
        val query = returnQuery(original.context)
        require(
            MobileReturnJson.restoreCommand(
                original.requestBody,
                original.action,
                original.context,
                original.expectedSession,
            ) == original
        )
        val response = callRaw(
            endpoint = "/api/v1/mobile/custody/journey/return/command?" +
                "$query&commandId=${escape(original.commandId)}",
            actorToken = token,
            maxResponseBytes = 65_536,
        )
        return MobileReturnJson.receipt(response, original)
    }

    /** Sends the drafted request body unchanged to the endpoint of the draft's action. */
    fun executeReturn(
        token: String,
        original: MobileReturnCommandDraft,
    ): MobileReturnCommandReceipt {
        // Called only for its checks, that the scope matches this client and the context
        // validates. The query string is discarded because this request sends the drafted body by
        // POST instead.
        returnQuery(original.context)
        require(
            MobileReturnJson.restoreCommand(
                original.requestBody,
                original.action,
                original.context,
                original.expectedSession,
            ) == original
        )
        // The draft's action alone picks the endpoint segment. This when has no else branch, so a
        // new action value needs its own branch here.
        val endpoint = when (original.action) {
            MobileReturnAction.START -> "start"
            MobileReturnAction.VERIFY -> "verify"
            MobileReturnAction.FINISH -> "finish"
        }
        val response = callRaw(
            endpoint = "/api/v1/mobile/custody/journey/return/$endpoint",
            actorToken = token,
            body = JSONObject(original.requestBody),
            maxResponseBytes = 65_536,
            originalBody = original.requestBody,
        )
        return MobileReturnJson.receipt(response, original)
    }

    /**
     * The cancel draft wraps the command draft it cancels as original.original, whose context is
     * checked; restore must reproduce the whole cancel draft. The limit of 69,632 bytes is 64 KiB
     * plus 4 KiB.
     */
    fun cancelReturn(
        token: String,
        original: MobileReturnCancelDraft,
    ): MobileReturnCancelOutcome {
        returnQuery(original.original.context)
        require(MobileReturnCancellationJson.restore(original.requestBody, original.original) == original)
        return MobileReturnCancellationJson.outcome(
            callRaw(
                endpoint = "/api/v1/mobile/custody/journey/return/cancel",
                actorToken = token,
                body = JSONObject(original.requestBody),
                maxResponseBytes = 69_632,
                originalBody = original.requestBody,
            ),
            original.original,
        )
    }

    fun ingestReturn(
        token: String,
        original: MobileReturnBatchDraft,
    ): MobileReturnIngest {
        returnQuery(original.session.context)
        // The draft must not be flagged as reconciliation, and restoring it with reconciliation =
        // false must give it back. reconcileReturn requires the opposite, so one batch draft is
        // accepted by only one of the two endpoints.
        require(!original.reconciliation && MobileReturnJson.restoreBatch(
            original.requestBody,
            original.session,
            reconciliation = false,
        ) == original)
        return MobileReturnJson.ingestResponse(
            callRaw(
                endpoint = "/api/v1/mobile/custody/journey/return/ingest",
                actorToken = token,
                body = JSONObject(original.requestBody),
                maxResponseBytes = 65_536,
                originalBody = original.requestBody,
            ),
            original,
        )
    }

    fun reconcileReturn(
        token: String,
        original: MobileReturnBatchDraft,
    ): MobileReturnReconciliation {
        returnQuery(original.session.context)
        // Mirror of ingestReturn: only a reconciliation batch that restores with reconciliation =
        // true is sent, and its response goes through reconcileResponse.
        require(original.reconciliation && MobileReturnJson.restoreBatch(
            original.requestBody,
            original.session,
            reconciliation = true,
        ) == original)
        return MobileReturnJson.reconcileResponse(
            callRaw(
                endpoint = "/api/v1/mobile/custody/journey/return/reconcile",
                actorToken = token,
                body = JSONObject(original.requestBody),
                maxResponseBytes = 65_536,
                originalBody = original.requestBody,
            ),
            original,
        )
    }

    private fun returnQuery(context: MobileReturnContext): String {
        // The scope check runs before context validation. The result reads expectedOrganizationId,
        // expectedAuthorityId, shipmentId and journeyId in that order, each value escaped.
        val authority = journeyAuthority(context.scope)
        MobileReturnJson.validateContext(context)
        return "${query(authority)}&shipmentId=${escape(context.scope.shipmentId)}" +
            "&journeyId=${escape(context.plan.journeyId)}"
    }

    /** Rejects a scope drafted for another server, organization or device. */
    private fun journeyAuthority(scope: CustodyDraftScope): MobileAuthority {
        // All three values must match exactly. The origin is trimmed the same way as in
        // shipmentSummaries, and a mismatch throws IllegalArgumentException carrying the Korean
        // message.
        require(
            scope.serverOrigin == server.baseUrl.trimEnd(*charArrayOf('/')) &&
                scope.organizationId == organizationId &&
                scope.deviceId == deviceId
        ) { "원래 운행 계획과 다른 서버·조직·휴대폰에는 요청을 보내지 않습니다." }
        // The authority is rebuilt from the scope rather than fetched. In this class its
        // organization and authority ids are used only by query.
        return MobileAuthority(
            organizationId = scope.organizationId,
            authorityId = scope.authorityId,
            serverNow = 1,
        )
    }

    fun tracking(
        token: String,
        path: String,
        scope: CustodyDraftScope,
        body: JSONObject? = null,
    ): JSONObject {
        // Only three path segments are accepted; any other string throws before the payload is
        // built.
        require(path in setOf("start-readiness", "ingest", "reconcile"))
        // The payload always carries the expected ids and shipment id, so tracking is always a
        // POST even when body is null. A given body is nested under "tracking".
        val payload = JSONObject()
            .put("expectedOrganizationId", scope.organizationId)
            .put("expectedAuthorityId", scope.authorityId)
            .put("shipmentId", scope.shipmentId)
        if (body != null) payload.put("tracking", body)
        return call("/api/v1/mobile/custody/$path", token, payload)
    }

    private fun call(
        endpoint: String,
        actorToken: String? = null,
        body: JSONObject? = null,
        maxResponseBytes: Int = 2_097_152,
        originalBody: String? = null,
    ): JSONObject {
        // Parses the raw text as one JSON object. An empty reply, as when a successful response
        // has no stream, fails here too and is rethrown as IllegalArgumentException with the parse
        // error as cause.
        val raw = callRaw(endpoint, actorToken, body, maxResponseBytes, originalBody)
        return runCatching { JSONObject(raw) }.getOrElse {
            throw IllegalArgumentException("서버 응답 형식을 확인하지 못했습니다. 원문을 보존했습니다.", it)
        }
    }

    /** When [originalBody] is given, its exact bytes are sent instead of re-serializing [body]. */
    private fun callRaw(
        endpoint: String,
        actorToken: String? = null,
        body: JSONObject? = null,
        maxResponseBytes: Int = 2_097_152,
        originalBody: String? = null,
    ): String {
        // Every precondition is checked before a connection is opened. originalBody needs a body
        // because body decides GET versus POST, the server bearer must not be blank, and an actor
        // token must match MobileCustodyJournal.TOKEN.
        require(originalBody == null || body != null)
        require(server.bearerToken.isNotBlank())
        require(actorToken == null || MobileCustodyJournal.TOKEN.matches(actorToken))
        // Endpoints all start with '/', so joining them to the trimmed base URL gives exactly one
        // slash between host part and path.
        val connection = URL(server.baseUrl.trimEnd(*charArrayOf('/')) + endpoint).openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = if (body == null) "GET" else "POST"
                // Redirects are not followed, so a 3xx status falls outside 200..299 and is
                // reported below as MobileApiException.
                instanceFollowRedirects = false
                // Connecting may take up to 15 seconds and each read may wait up to 20 seconds.
                connectTimeout = 15_000
                readTimeout = 20_000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Authorization", "Bearer ${server.bearerToken}")
                setRequestProperty("X-GPS-Organization-ID", organizationId)
                setRequestProperty("X-GPS-Device-ID", deviceId)
                actorToken?.let { setRequestProperty("X-GPS-Actor-Token", it) }
            }
            if (body != null) {
                // The drafted string is preferred over re-serializing body. The 256 KiB limit is
                // counted in UTF-8 bytes, so a 262,145-byte body fails before the output stream is
                // opened.
                val bytes = (originalBody ?: body.toString()).toByteArray(Charsets.UTF_8)
                require(bytes.size <= 262_144)
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Fixed-length streaming sends exactly bytes.size as the content length, so the
                // request cannot be cut short or padded without an error.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            // A null stream, which errorStream can be, becomes an empty array. Otherwise
            // MobileCustodyResponseBody.read reads it, bounded by maxResponseBytes, and the stream
            // is closed afterwards.
            val raw = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { MobileCustodyResponseBody.read(it, maxResponseBytes) }
                ?: ByteArray(0)
            val text = String(raw, Charsets.UTF_8)
            // For an error status, code and message come from the envelope's "error" object when
            // present and not blank. For example, a 409 with only an error code gives that code
            // plus the fallback message; non-JSON text gives a null code and the fallback message.
            if (status !in 200..299) {
                val envelope = runCatching { JSONObject(text) }.getOrNull()
                val error = envelope?.optJSONObject("error")
                val serverCode = error?.optString("code")?.takeIf(String::isNotBlank)
                throw MobileApiException(
                    status = status,
                    code = serverCode,
                    message = error?.optString("message")?.takeIf(String::isNotBlank)
                        ?: "서버에서 요청을 확인하지 못했습니다. 원문을 보존했습니다.",
                )
            }
            return text
        } finally {
            // Runs on success and on every failure after the connection object was created,
            // including MobileApiException and the body size check.
            connection.disconnect()
        }
    }

    /**
     * Both ids are escaped, and every query built by this class starts with this pair.
     */
    private fun query(authority: MobileAuthority): String =
        "expectedOrganizationId=${escape(authority.organizationId)}&expectedAuthorityId=${
            escape(authority.authorityId)}"

    /**
     * URLEncoder uses form encoding, so for example "a b" becomes "a+b" and "&" becomes "%26".
     */
    private fun escape(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Maps the two accepted phases to lowercase path segments; any other value throws
     * IllegalStateException through error.
     */
    private fun phasePath(phase: String): String = when (phase) {
        "LOAD" -> "load"
        "RECEIVE" -> "receive"
        else -> error("촬영 목적이 올바르지 않습니다.")
    }

    /**
     * The ammunition methods return the raw response text unparsed, each with its own response
     * size limit; this snapshot and the workspace reads below allow 4 MiB.
     */
    fun ammunitionSnapshot(authority: MobileAuthority, token: String): String =
        callRaw(
            "/api/v1/mobile/ammunition/snapshot?${query(authority)}",
            token,
            maxResponseBytes = 4_194_304,
        )

    fun ammunitionWorkspace(authority: MobileAuthority, token: String): String =
        callRaw(
            "/api/v1/mobile/ammunition/workspace?${query(authority)}",
            token,
            maxResponseBytes = 4_194_304,
        )

    fun ammunitionCaseWorkspace(authority: MobileAuthority, token: String): String =
        callRaw(
            "/api/v1/mobile/ammunition/case-workspace?${query(authority)}",
            token,
            maxResponseBytes = 4_194_304,
        )

    fun ammunitionFieldWorkspace(authority: MobileAuthority, token: String): String =
        callRaw(
            "/api/v1/mobile/ammunition/field-workspace?${query(authority)}",
            token,
            maxResponseBytes = 4_194_304,
        )

    /**
     * Status and free-text query are both escaped, pages hold 25 issues, and a null cursor omits
     * the cursor parameter to start from the first page.
     */
    fun ammunitionIssues(
        authority: MobileAuthority,
        token: String,
        filters: AmmunitionIssueFilters,
        cursor: String?,
    ): String = callRaw(
        "/api/v1/mobile/ammunition/issues?${query(authority)}" +
            "&status=${escape(filters.status)}" + "&q=" + "${escape(filters.query)}&limit=25" +
            cursor?.let { "&cursor=${escape(it)}" }.orEmpty(),
        token,
        maxResponseBytes = 1_048_576,
    )

    fun ammunitionIssue(authority: MobileAuthority, token: String, issueId: String): String =
        callRaw(
            "/api/v1/mobile/ammunition/issue?${query(authority)}&issueId=${escape(issueId)}",
            token,
            maxResponseBytes = 1_048_576,
        )

    /**
     * Same paging and filter layout as ammunitionIssues, but against the cases list.
     */
    fun ammunitionCases(
        authority: MobileAuthority,
        token: String,
        filters: AmmunitionCaseFilters,
        cursor: String?,
    ): String = callRaw(
        "/api/v1/mobile/ammunition/cases?${query(authority)}" +
            "&status=${escape(filters.status)}" + "&q=" + "${escape(filters.query)}&limit=25" +
            cursor?.let { "&cursor=${escape(it)}" }.orEmpty(),
        token,
        maxResponseBytes = 1_048_576,
    )

    fun ammunitionCase(authority: MobileAuthority, token: String, caseId: String): String =
        callRaw(
            "/api/v1/mobile/ammunition/case?${query(authority)}&caseId=${escape(caseId)}",
            token,
            maxResponseBytes = 4_194_304,
        )

    /**
     * Pages notes of one case 25 at a time; the cursor, when given, is escaped like every other
     * value.
     */
    fun ammunitionCaseNotes(
        authority: MobileAuthority,
        token: String,
        caseId: String,
        cursor: String?,
    ): String = callRaw(
        "/api/v1/mobile/ammunition/case-notes?${query(authority)}&caseId=${escape(caseId)}" +
            "&limit=25${cursor?.let { "&cursor=${escape(it)}" }.orEmpty()}",
        token,
        maxResponseBytes = 1_048_576,
    )

    /**
     * Result lookups by command id are small, so only 16 KiB of response is accepted.
     */
    fun ammunitionNoteResult(authority: MobileAuthority, token: String, commandId: String): String =
        callRaw(
            "/api/v1/mobile/ammunition/case-note-result?${query(authority)}&commandId=${escape(commandId)}",
            token,
            maxResponseBytes = 16_384,
        )

    /**
     * The caller's string is parsed only to make the request a POST, then sent byte for byte.
     * Invalid JSON throws before any connection, and the other ammunition submit and reconcile
     * methods below follow the same pattern.
     */
    fun ammunitionNoteSubmit(token: String, originalBody: String): String =
        callRaw(
            endpoint = "/api/v1/mobile/ammunition/case-note-submit",
            actorToken = token,
            body = JSONObject(originalBody),
            maxResponseBytes = 16_384,
            originalBody = originalBody,
        )

    fun ammunitionNoteReconcile(token: String, originalBody: String): String =
        callRaw(
            endpoint = "/api/v1/mobile/ammunition/case-note-reconcile",
            actorToken = token,
            body = JSONObject(originalBody),
            maxResponseBytes = 16_384,
            originalBody = originalBody,
        )

    /**
     * Filters on kind, status and free text, each escaped, with 25 operations per page.
     */
    fun ammunitionHistory(
        authority: MobileAuthority,
        token: String,
        filters: AmmunitionHistoryFilters,
        cursor: String?,
    ): String = callRaw(
        "/api/v1/mobile/ammunition/operations?${query(authority)}" +
            "&kind=${escape(filters.kind)}&status=${escape(filters.status)}" + "&q=" + escape(filters.query) +
            "&limit=25${cursor?.let { "&cursor=${escape(it)}" }.orEmpty()}",
        token,
        maxResponseBytes = 1_048_576,
    )

    fun ammunitionOperation(
        authority: MobileAuthority,
        token: String,
        operationId: String,
    ): String = callRaw(
        "/api/v1/mobile/ammunition/operation?${query(authority)}&operationId=${escape(operationId)}",
        token,
        maxResponseBytes = 4_194_304,
    )

    fun ammunitionCommand(
        authority: MobileAuthority,
        token: String,
        commandId: String,
    ): String = callRaw(
        "/api/v1/mobile/ammunition/command?${query(authority)}&commandId=${escape(commandId)}",
        token,
        maxResponseBytes = 4_194_304,
    )

    /**
     * Proposal, reconcile and cancel replies may be as large as 4 MiB, unlike the 16 KiB allowed
     * for note commands.
     */
    fun ammunitionPropose(token: String, originalBody: String): String = callRaw(
        endpoint = "/api/v1/mobile/ammunition/propose",
        actorToken = token,
        body = JSONObject(originalBody),
        maxResponseBytes = 4_194_304,
        originalBody = originalBody,
    )

    fun ammunitionReconcile(token: String, originalBody: String): String = callRaw(
        endpoint = "/api/v1/mobile/ammunition/reconcile",
        actorToken = token,
        body = JSONObject(originalBody),
        maxResponseBytes = 4_194_304,
        originalBody = originalBody,
    )

    fun ammunitionCancel(token: String, originalBody: String): String = callRaw(
        endpoint = "/api/v1/mobile/ammunition/cancel",
        actorToken = token,
        body = JSONObject(originalBody),
        maxResponseBytes = 4_194_304,
        originalBody = originalBody,
    )

    /**
     * includeClosed chooses status ALL instead of OPEN. before is appended as a plain number and
     * left out entirely when null.
     */
    fun ammunitionCensuses(
        authority: MobileAuthority,
        token: String,
        includeClosed: Boolean = false,
        before: Long? = null,
    ): String = callRaw(
        "/api/v1/mobile/ammunition/censuses?${query(authority)}" +
            "&status=${if (includeClosed) "ALL" else "OPEN"}&limit=25" +
            before?.let { "&before=$it" }.orEmpty(),
        token,
        maxResponseBytes = 1_048_576,
    )

    /**
     * afterUnit defaults to 0, so the first call starts from the beginning and returns up to 25
     * units.
     */
    fun ammunitionCensus(
        authority: MobileAuthority,
        token: String,
        sessionId: String,
        afterUnit: Int = 0,
    ): String = callRaw(
        "/api/v1/mobile/ammunition/census?${query(authority)}&sessionId=${escape(sessionId)}" +
            "&afterUnit=$afterUnit&limit=25",
        token,
        maxResponseBytes = 1_048_576,
    )

    /**
     * Reads one unit of a census session by its number, which is sent unescaped as a plain
     * integer.
     */
    fun ammunitionCensusUnit(
        authority: MobileAuthority,
        token: String,
        sessionId: String,
        unitNumber: Int,
    ): String = callRaw(
        "/api/v1/mobile/ammunition/census-unit?${query(authority)}&sessionId=${escape(sessionId)}" +
            "&unitNumber=$unitNumber",
        token,
        maxResponseBytes = 1_048_576,
    )

    fun ammunitionCensusResult(
        authority: MobileAuthority,
        token: String,
        commandId: String,
    ): String = callRaw(
        "/api/v1/mobile/ammunition/census-result?${query(authority)}&commandId=${escape(commandId)}",
        token,
        maxResponseBytes = 1_048_576,
    )

    /**
     * Census submissions and reconciliations accept up to 1 MiB of response and send the caller's
     * body unchanged.
     */
    fun ammunitionCensusSubmit(token: String, originalBody: String): String = callRaw(
        endpoint = "/api/v1/mobile/ammunition/census-submit",
        actorToken = token,
        body = JSONObject(originalBody),
        maxResponseBytes = 1_048_576,
        originalBody = originalBody,
    )

    fun ammunitionCensusReconcile(token: String, originalBody: String): String = callRaw(
        endpoint = "/api/v1/mobile/ammunition/census-reconcile",
        actorToken = token,
        body = JSONObject(originalBody),
        maxResponseBytes = 1_048_576,
        originalBody = originalBody,
    )

    companion object {
        private const val CUSTODY = "/api/v1/mobile/custody"
    }
}
