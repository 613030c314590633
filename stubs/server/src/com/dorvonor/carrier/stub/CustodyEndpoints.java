// Stand-in (stubs/): the custody calls of the mobile custody panel on the tracking-server stand-in, as
// MobileCustodyApi sends them: the shipments assigned to an approved actor (GET .../custody/shipment-summaries,
// GET .../custody/shipment), the review of scanned pack labels before a load or receive
// (POST .../custody/{load|receive}/review, GET .../custody/review), its confirmation with a command id
// (POST .../custody/{load|receive}/confirm, GET .../custody/command) and the reconciliation of a confirmation
// whose answer was lost (POST .../custody/{load|receive}/reconcile-confirmation). Shipments and their packs are
// set up by an operator (TrackingStub.addShipment); every answer is built from what was set up and sent.
// A loaded shipment's run is tracked through POST .../custody/{start-readiness|ingest|reconcile}: its tracking is
// NOT_STARTED until its first fix arrives, ACTIVE after, DELIVERED once its receive receipt is kept.
package com.dorvonor.carrier.stub;

import com.dorvonor.carrier.stub.StubCall.Refusal;
import com.dorvonor.carrier.stub.StubState.ActorRequest;
import com.dorvonor.carrier.stub.StubState.DeviceCredential;
import com.dorvonor.carrier.stub.StubState.Destination;
import com.dorvonor.carrier.stub.StubState.Organization;
import com.dorvonor.carrier.stub.StubState.Proof;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CustodyEndpoints {
    private CustodyEndpoints() {}

    static final long REVIEW_LIFETIME_MS = 10 * 60 * 1000L;
    private static final Pattern PACK_LABEL =
        Pattern.compile("gps://organizations/([^/?#]+)/(packs|outers)/([^/?#]+)\\?v=([1-9][0-9]*)");

    /** An organization's shipments, reviews and confirmed or closed commands. */
    static final class Ledger {
        final Map<String, Shipment> shipments = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> reviews = new HashMap<>();
        final Map<String, Map<String, Object>> reviewRequests = new HashMap<>();
        final Map<String, Map<String, Object>> receipts = new HashMap<>();
        final Map<String, Map<String, Object>> closures = new HashMap<>();
        /** Set by a test: the next confirmation is applied but its answer never reaches the app. */
        boolean loseNextConfirmationAnswer;
        /** Shipment id to the fixes its run's ingest accepted. */
        final Map<String, Integer> ingestedFixes = new HashMap<>();
    }

    /**
     * One shipment serves the whole chain: listed, loaded at source A, received at destination B; its journey
     * (JourneyEndpoints: plan, road plan, empty return) reads its status and receive receipt from here.
     */
    static final class Shipment {
        final String organizationId;
        final String authorityId;
        final String shipmentId;
        final String deviceId;
        final String principalId;
        final String sourcePositionId;
        final String destinationPositionId;
        /** Source A, where the shipment is loaded and an empty return ends. */
        final Destination source;
        final Destination destination;
        final String description;
        final String sku;
        final String tripId;
        final String sessionId;
        final long startedAt;
        final long createdAt;
        /** Pack handling unit id to its item asset ids. */
        final Map<String, List<String>> packs;
        String status = "BOUND";
        Map<String, Object> loadReceipt;
        Map<String, Object> receiveReceipt;
        int appliedCommands;
        /** The road plan from A to B that control saved (TrackingStub.saveRoadPlan), or null. */
        Map<String, Object> roadPlan;

        Shipment(Organization organization, String shipmentId, String deviceId, String principalId,
                 String sourcePositionId, String destinationPositionId, Destination source, Destination destination,
                 String description, String sku, long now, Map<String, List<String>> packs) {
            this.organizationId = organization.id;
            this.authorityId = organization.authorityId;
            this.shipmentId = shipmentId;
            this.deviceId = deviceId;
            this.principalId = principalId;
            this.sourcePositionId = sourcePositionId;
            this.destinationPositionId = destinationPositionId;
            this.source = source;
            this.destination = destination;
            this.description = description;
            this.sku = sku;
            this.tripId = "trip-" + shipmentId;
            this.sessionId = "session-" + shipmentId;
            this.startedAt = now;
            this.createdAt = now;
            this.packs = new LinkedHashMap<>(packs);
        }

        String phase() {
            return "BOUND".equals(status) ? "LOAD" : "IN_CUSTODY".equals(status) ? "RECEIVE" : null;
        }

        String grantId(String phase) {
            return "grant-" + phase.toLowerCase() + "-" + shipmentId;
        }

        /** The command id of the confirmed receive at B, or null before it. */
        String receiveCommandId() {
            return receiveReceipt == null ? null : (String) receiveReceipt.get("commandId");
        }

        Map<String, Object> origin() {
            return Json.object("positionId", sourcePositionId, "destination", source.json(),
                "destinationFingerprint", source.fingerprint());
        }
    }

    /** The approved actor a custody call comes from, on its own device. */
    private static final class Actor {
        final DeviceCredential device;
        final Organization organization;
        final ActorRequest request;

        Actor(DeviceCredential device, Organization organization, ActorRequest request) {
            this.device = device;
            this.organization = organization;
            this.request = request;
        }
    }

    // --- operator ---

    /** A shipment from source A to destination B (B at 37.5665, 126.978 and A about 8.8 km away, 100 m each). */
    static String addShipment(StubState state, String organizationId, String principalId, String deviceId,
                              String destinationLabel, Map<String, List<String>> packs) {
        return addShipment(state, organizationId, principalId, deviceId,
            new Destination("출발 창고 A", 37.4979, 127.0276, 100.0),
            new Destination(destinationLabel, 37.5665, 126.978, 100.0), packs);
    }

    static String addShipment(StubState state, String organizationId, String principalId, String deviceId,
                              Destination source, Destination destination, Map<String, List<String>> packs) {
        Organization organization = state.existingOrganization(organizationId);
        if (organization == null) throw new IllegalArgumentException("unknown organization " + organizationId);
        if (packs.isEmpty() || packs.size() > 100) throw new IllegalArgumentException("1 to 100 packs");
        if (source.fingerprint().equals(destination.fingerprint())) throw new IllegalArgumentException("A equals B");
        Ledger ledger = organization.custody;
        String shipmentId = "shipment-" + UUID.randomUUID();
        int number = ledger.shipments.size() + 1;
        ledger.shipments.put(shipmentId, new Shipment(organization, shipmentId, deviceId, principalId,
            "warehouse-" + number, "station-" + number, source, destination,
            "소형박스 " + packs.size() + "개", "sku-" + number, state.now(), packs));
        return shipmentId;
    }

    static Shipment shipment(StubState state, String organizationId, String shipmentId) {
        Organization organization = state.existingOrganization(organizationId);
        Shipment shipment = organization == null ? null : organization.custody.shipments.get(shipmentId);
        if (shipment == null) throw new IllegalArgumentException("unknown shipment " + shipmentId);
        return shipment;
    }

    // --- the app's calls ---

    /** GET shipment-summaries?expectedOrganizationId=&expectedAuthorityId=&limit=[&cursor=] */
    static Object summaries(StubState state, StubCall call) {
        Actor actor = actor(state, call);
        expectAuthority(actor.organization, call.queryText("expectedOrganizationId"),
            call.queryText("expectedAuthorityId"));
        int limit = Integer.parseInt(call.queryText("limit"));
        if (limit < 1 || limit > 20) throw StubCall.invalid("limit");
        String cursor = call.query.get("cursor");
        int offset = 0;
        if (cursor != null) {
            if (!cursor.matches("after-[0-9]{1,6}")) throw new Refusal(400, "INVALID_CURSOR", "목록 위치가 올바르지 않습니다.");
            offset = Integer.parseInt(cursor.substring(6));
        }
        List<Shipment> visible = new ArrayList<>();
        for (Shipment shipment : actor.organization.custody.shipments.values()) {
            if (visibleTo(shipment, actor)) visible.add(shipment);
        }
        List<Object> items = new ArrayList<>();
        for (int i = offset; i < Math.min(visible.size(), offset + limit); i++) {
            Shipment shipment = visible.get(i);
            items.add(Json.object("binding", binding(actor.organization, shipment), "status", shipment.status,
                "createdAtEpochMs", shipment.createdAt));
        }
        String next = offset + limit < visible.size() ? "after-" + (offset + limit) : null;
        return Json.object(
            "schemaVersion", 1L,
            "organizationId", actor.organization.id,
            "authorityId", actor.organization.authorityId,
            "authority", "CONFIGURED_CONTROL_SERVICE",
            "deviceId", actor.device.deviceId,
            "principalId", actor.request.principalId,
            "observedAtEpochMs", state.now(),
            "items", items,
            "nextCursor", next);
    }

    /** GET shipment?expectedOrganizationId=&expectedAuthorityId=&shipmentId= */
    static Object shipment(StubState state, StubCall call) {
        Actor actor = actor(state, call);
        expectAuthority(actor.organization, call.queryText("expectedOrganizationId"),
            call.queryText("expectedAuthorityId"));
        return shipmentJson(state, actor, visible(actor, call.queryText("shipmentId")));
    }

    /** POST {load|receive}/review {expectedOrganizationId, expectedAuthorityId, reviewId, shipmentId, qrValues, grantId[, arrivalProofId]} */
    static Object review(StubState state, StubCall call, String phase) {
        Actor actor = actor(state, call);
        Map<String, Object> body = call.body();
        expectAuthority(actor.organization, StubCall.text(body, "expectedOrganizationId"),
            StubCall.text(body, "expectedAuthorityId"));
        Ledger ledger = actor.organization.custody;
        String reviewId = StubCall.text(body, "reviewId");
        Map<String, Object> earlier = ledger.reviewRequests.get(reviewId);
        if (earlier != null) {
            if (!earlier.equals(body)) {
                throw new Refusal(409, "REVIEW_ID_CONFLICT", "같은 검토 번호가 다른 요청에 쓰였습니다.");
            }
            return ledger.reviews.get(reviewId);
        }
        Shipment shipment = visible(actor, StubCall.text(body, "shipmentId"));
        if (!phase.equals(shipment.phase())) {
            throw new Refusal(409, "SHIPMENT_STATE_CHANGED", "배송 상태가 바뀌어 이 단계의 검토를 할 수 없습니다.");
        }
        String grantId = StubCall.text(body, "grantId");
        if (!grantId.equals(shipment.grantId(phase))) {
            throw new Refusal(403, "GRANT_MISMATCH", "이 배송의 담당 권한이 아닙니다.");
        }
        String proofId = StubCall.optionalText(body, "arrivalProofId");
        if ("LOAD".equals(phase) && proofId != null) throw StubCall.invalid("arrivalProofId");
        if ("RECEIVE".equals(phase)) arrivalProof(state, actor, shipment, proofId);
        List<Object> qrValues = StubCall.list(body, "qrValues");
        if (qrValues.isEmpty() || qrValues.size() > 100) throw StubCall.invalid("qrValues");
        Set<String> expected = "LOAD".equals(phase)
            ? shipment.packs.keySet() : new LinkedHashSet<>(packIds(ledger, shipment.loadReceipt));
        List<Object> references = new ArrayList<>();
        List<Object> items = new ArrayList<>();
        Set<String> scanned = new LinkedHashSet<>();
        for (Object raw : qrValues) {
            if (!(raw instanceof String)) throw StubCall.invalid("qrValues");
            Matcher label = PACK_LABEL.matcher((String) raw);
            if (!label.matches()) {
                throw new Refusal(422, "INVALID_PACK_LABEL", "소형박스 라벨 형식이 아닙니다.");
            }
            if (!label.group(1).equals(actor.organization.id)) {
                throw new Refusal(409, "ORGANIZATION_SCOPE_VIOLATION", "다른 조직의 상자 라벨입니다.");
            }
            if (!"packs".equals(label.group(2))) {
                throw new Refusal(422, "SCAN_PURPOSE_MISMATCH", "큰 상자 QR이 아닌 소형박스 라벨을 촬영해 주세요.");
            }
            String packId = label.group(3);
            if (!expected.contains(packId)) {
                throw new Refusal(409, "PACK_NOT_IN_SHIPMENT", "이 배송에 없는 소형박스입니다: " + packId);
            }
            if (!scanned.add(packId)) throw new Refusal(409, "DUPLICATE_PACK", "같은 소형박스를 두 번 촬영했습니다.");
            List<String> packItems = shipment.packs.get(packId);
            items.addAll(packItems);
            references.add(Json.object("packHandlingUnitId", packId, "manifestVersion", Long.parseLong(label.group(4)),
                "manifestHash", StubState.sha256Hex("manifest\n" + packId + "\n" + String.join(",", packItems))));
        }
        if (!scanned.equals(expected)) {
            throw new Refusal(409, "PACKS_MISSING", "이 배송의 소형박스 " + expected.size() + "개 중 "
                + scanned.size() + "개만 촬영했습니다. 모든 상자를 촬영해 주세요.");
        }
        Map<String, Object> review = Json.object(
            "phase", phase,
            "authority", "CONFIGURED_CONTROL_SERVICE",
            "organizationId", actor.organization.id,
            "authorityId", actor.organization.authorityId,
            "binding", binding(actor.organization, shipment),
            "reviewId", reviewId,
            "qrValues", qrValues,
            "packReferences", references,
            "itemAssetIds", items,
            "packCount", (long) references.size(),
            "pieceCount", (long) items.size(),
            "inventoryJournalDelta", 0L,
            "status", "PENDING_CONFIRMATION",
            "arrivalProofId", proofId,
            "expiresAtEpochMs", state.now() + REVIEW_LIFETIME_MS,
            "reviewHash", StubState.sha256Hex("review\n" + reviewId + "\n" + shipment.shipmentId + "\n" + phase
                + "\n" + String.join(",", scanned) + "\n" + proofId),
            "execution", execution(actor, shipment, phase, grantId));
        ledger.reviewRequests.put(reviewId, body);
        ledger.reviews.put(reviewId, review);
        return review;
    }

    /** GET review?expectedOrganizationId=&expectedAuthorityId=&reviewId= */
    static Object findReview(StubState state, StubCall call) {
        Actor actor = actor(state, call);
        expectAuthority(actor.organization, call.queryText("expectedOrganizationId"),
            call.queryText("expectedAuthorityId"));
        Map<String, Object> review = actor.organization.custody.reviews.get(call.queryText("reviewId"));
        if (review == null || !ownReview(actor, review)) {
            throw new Refusal(404, "REVIEW_NOT_FOUND", "서버에 이 검토 기록이 없습니다. 상자를 다시 촬영해 주세요.");
        }
        return review;
    }

    /** POST {load|receive}/confirm {expectedOrganizationId, expectedAuthorityId, shipmentId, reviewId, reviewHash, grantId, commandId} */
    static Object confirm(StubState state, StubCall call, String phase) {
        Actor actor = actor(state, call);
        Map<String, Object> body = call.body();
        expectAuthority(actor.organization, StubCall.text(body, "expectedOrganizationId"),
            StubCall.text(body, "expectedAuthorityId"));
        Ledger ledger = actor.organization.custody;
        String commandId = StubCall.text(body, "commandId");
        Map<String, Object> receipt = ledger.receipts.get(commandId);
        if (receipt != null) {
            sameCommand(receipt, body, phase);
            Map<String, Object> replay = new LinkedHashMap<>(receipt);
            Map<String, Object> result = new LinkedHashMap<>(StubCall.child(receipt, "result"));
            result.put("replayed", true);
            replay.put("result", result);
            return replay;
        }
        if (ledger.closures.containsKey(commandId)) {
            throw new Refusal(409, "COMMAND_CLOSED", "확정되지 않은 것으로 닫힌 요청입니다. 상자를 다시 검토해 주세요.");
        }
        Map<String, Object> review = reviewFor(actor, body, phase);
        Shipment shipment = visible(actor, StubCall.text(body, "shipmentId"));
        if (!phase.equals(shipment.phase())) {
            throw new Refusal(409, "SHIPMENT_STATE_CHANGED", "배송 상태가 바뀌어 확정할 수 없습니다. 현재 상태를 확인해 주세요.");
        }
        if (state.now() >= StubCall.whole(review, "expiresAtEpochMs")) {
            throw new Refusal(410, "REVIEW_EXPIRED", "검토 시간이 지났습니다. 상자를 다시 검토해 주세요.");
        }
        receipt = Json.object(
            "phase", phase,
            "authority", "CONFIGURED_CONTROL_SERVICE",
            "organizationId", actor.organization.id,
            "authorityId", actor.organization.authorityId,
            "binding", binding(actor.organization, shipment),
            "commandId", commandId,
            "reviewId", review.get("reviewId"),
            "reviewHash", review.get("reviewHash"),
            "arrivalProofId", review.get("arrivalProofId"),
            "confirmedAtEpochMs", state.now(),
            "result", Json.object(
                "organizationId", actor.organization.id,
                "shipmentId", shipment.shipmentId,
                "status", "LOAD".equals(phase) ? "LOADED" : "RECEIVED",
                "itemAssetIds", review.get("itemAssetIds"),
                "pieceCount", review.get("pieceCount"),
                "packCount", review.get("packCount"),
                "replayed", false,
                "journalId", "journal-" + UUID.randomUUID()),
            "execution", review.get("execution"));
        if ("LOAD".equals(phase)) {
            shipment.loadReceipt = receipt;
            shipment.status = "IN_CUSTODY";
        } else {
            shipment.receiveReceipt = receipt;
            shipment.status = "RECEIVED";
        }
        shipment.appliedCommands++;
        ledger.receipts.put(commandId, receipt);
        if (ledger.loseNextConfirmationAnswer) {
            ledger.loseNextConfirmationAnswer = false;
            throw new Refusal(504, "ANSWER_LOST", "응답을 받지 못했습니다.");
        }
        return receipt;
    }

    /** POST {load|receive}/reconcile-confirmation with the original confirmation: its receipt, or its closure. */
    static Object reconcile(StubState state, StubCall call, String phase) {
        Actor actor = actor(state, call);
        Map<String, Object> body = call.body();
        expectAuthority(actor.organization, StubCall.text(body, "expectedOrganizationId"),
            StubCall.text(body, "expectedAuthorityId"));
        Ledger ledger = actor.organization.custody;
        String commandId = StubCall.text(body, "commandId");
        Map<String, Object> receipt = ledger.receipts.get(commandId);
        if (receipt != null) {
            sameCommand(receipt, body, phase);
            return receipt;
        }
        Map<String, Object> review = reviewFor(actor, body, phase);
        return ledger.closures.computeIfAbsent(commandId, id -> Json.object(
            "schemaVersion", 1L,
            "status", "NOT_CONFIRMED",
            "organizationId", actor.organization.id,
            "authorityId", actor.organization.authorityId,
            "reviewId", review.get("reviewId"),
            "commandId", id,
            "closedAtEpochMs", state.now()));
    }

    /** GET command?expectedOrganizationId=&expectedAuthorityId=&commandId= */
    static Object command(StubState state, StubCall call) {
        Actor actor = actor(state, call);
        expectAuthority(actor.organization, call.queryText("expectedOrganizationId"),
            call.queryText("expectedAuthorityId"));
        String commandId = call.queryText("commandId");
        Map<String, Object> receipt = actor.organization.custody.receipts.get(commandId);
        if (receipt == null || !ownReview(actor, actor.organization.custody.reviews.get((String) receipt.get("reviewId")))) {
            throw new Refusal(404, "COMMAND_NOT_FOUND", "서버에 이 확정 요청의 결과가 없습니다. 확정 불가 사유를 대사해 주세요.");
        }
        return receipt;
    }

    // --- the shipment's run: start-readiness, ingest, reconcile ---

    /** POST start-readiness {expectedOrganizationId, expectedAuthorityId, shipmentId}: how the loaded shipment's run may start. */
    static Object startReadiness(StubState state, StubCall call) {
        Actor actor = actor(state, call);
        Shipment shipment = trackedShipment(actor, call.body(), false);
        Map<String, Object> json = shipmentJson(state, actor, shipment);
        Object status = StubCall.child(json, "tracking").get("status");
        return Json.object(
            "shipment", json,
            "action", "NOT_STARTED".equals(status) ? "FIRST_START_ALLOWED"
                : "ACTIVE".equals(status) ? "RECONCILIATION_REQUIRED" : "COMPLETED",
            "observedAtEpochMs", state.now());
    }

    /** POST ingest {expectedOrganizationId, expectedAuthorityId, shipmentId, tracking: {session, events}}. */
    static Object ingest(StubState state, StubCall call) {
        Actor actor = actor(state, call);
        Map<String, Object> body = call.body();
        Shipment shipment = trackedShipment(actor, body, true);
        Map<String, Object> answer = TrackingEndpoints.locations(state, actor.device, StubCall.child(body, "tracking"));
        actor.organization.custody.ingestedFixes.merge(shipment.shipmentId,
            StubCall.list(answer, "accepted_event_ids").size(), Integer::sum);
        return answer;
    }

    /** POST reconcile {expectedOrganizationId, expectedAuthorityId, shipmentId, tracking: the reconciliation body}. */
    static Object reconcileTracking(StubState state, StubCall call) {
        Actor actor = actor(state, call);
        Map<String, Object> body = call.body();
        trackedShipment(actor, body, true);
        return TrackingEndpoints.reconcile(state, actor.device, StubCall.child(body, "tracking"));
    }

    /**
     * The loaded shipment a tracking call names, with exactly the keys the app sends; the run it carries is the
     * shipment's own trip and session. A received shipment's trip is completed by its receive receipt first.
     */
    private static Shipment trackedShipment(Actor actor, Map<String, Object> body, boolean carriesRun) {
        Set<String> keys = new LinkedHashSet<>(List.of("expectedOrganizationId", "expectedAuthorityId", "shipmentId"));
        if (carriesRun) keys.add("tracking");
        if (!body.keySet().equals(keys)) throw new Refusal(400, "INVALID_REQUEST", "요청 항목이 다릅니다: " + body.keySet());
        expectAuthority(actor.organization, StubCall.text(body, "expectedOrganizationId"),
            StubCall.text(body, "expectedAuthorityId"));
        Shipment shipment = visible(actor, StubCall.text(body, "shipmentId"));
        if ("BOUND".equals(shipment.status)) {
            throw new Refusal(409, "SHIPMENT_NOT_LOADED", "출고가 확정된 배송만 위치를 공유합니다.");
        }
        if (carriesRun) {
            Map<String, Object> session = StubCall.child(StubCall.child(body, "tracking"), "session");
            if (!shipment.tripId.equals(session.get("trip_id")) || !shipment.sessionId.equals(session.get("session_id"))) {
                throw new Refusal(409, "SHIPMENT_SESSION_MISMATCH", "이 배송에 배정된 운송 세션이 아닙니다.");
            }
        }
        run(actor.organization, shipment);
        return shipment;
    }

    /** The shipment's trip once its first fix has arrived; a kept receive receipt completes it. */
    private static StubState.Trip run(Organization organization, Shipment shipment) {
        StubState.Trip trip = organization.trips.get(shipment.tripId);
        if (trip == null || !trip.sessionId.equals(shipment.sessionId)) return null;
        if (shipment.receiveReceipt != null && !trip.delivered()) {
            trip.completionId = (String) shipment.receiveReceipt.get("commandId");
            trip.completionProofId = (String) shipment.receiveReceipt.get("arrivalProofId");
            trip.deliveredAt = StubCall.whole(shipment.receiveReceipt, "confirmedAtEpochMs");
        }
        return trip;
    }

    /** The tracking part of a shipment, from its trip. */
    private static Map<String, Object> tracking(StubState state, Organization organization, Shipment shipment) {
        StubState.Trip trip = run(organization, shipment);
        if (trip == null) {
            return Json.object("status", "NOT_STARTED", "lastSequence", null, "trip", null, "observedAtEpochMs", state.now());
        }
        return Json.object(
            "status", trip.delivered() ? "DELIVERED" : "ACTIVE",
            "lastSequence", trip.lastSequence(),
            "trip", TrackingEndpoints.tripAnswer(state, trip).get("trip"),
            "observedAtEpochMs", state.now());
    }

    // --- rules ---

    private static Actor actor(StubState state, StubCall call) {
        DeviceCredential device = EnrollmentEndpoints.device(state, call);
        Organization organization = state.organization(device.organizationId);
        String token = call.header("X-GPS-Actor-Token");
        if (token == null) throw new Refusal(401, "ACTOR_TOKEN_REQUIRED", "담당자 인증 값이 필요합니다.");
        String requestId = organization.actorTokenHashes.get(StubState.sha256Hex(token));
        ActorRequest request = requestId == null ? null : organization.actorRequests.get(requestId);
        if (request == null || !request.deviceId.equals(device.deviceId)) {
            throw new Refusal(401, "ACTOR_NOT_FOUND", "담당자 요청을 찾을 수 없습니다. 다시 요청해 주세요.");
        }
        if (!request.approved() || state.now() >= request.sessionExpiresAt) {
            throw new Refusal(403, "ACTOR_NOT_APPROVED", "승인된 업무계정이 아닙니다. 계정·승인을 확인해 주세요.");
        }
        return new Actor(device, organization, request);
    }

    private static void expectAuthority(Organization organization, String organizationId, String authorityId) {
        if (!organization.id.equals(organizationId) || !organization.authorityId.equals(authorityId)) {
            throw new Refusal(409, "AUTHORITY_MISMATCH", "요청한 조직·원장이 이 서버와 다릅니다.");
        }
    }

    private static boolean visibleTo(Shipment shipment, Actor actor) {
        return shipment.principalId.equals(actor.request.principalId) && shipment.deviceId.equals(actor.device.deviceId);
    }

    private static Shipment visible(Actor actor, String shipmentId) {
        Shipment shipment = actor.organization.custody.shipments.get(shipmentId);
        if (shipment == null || !visibleTo(shipment, actor)) {
            throw new Refusal(404, "SHIPMENT_NOT_FOUND", "배정된 배송이 아닙니다.");
        }
        return shipment;
    }

    @SuppressWarnings("unchecked")
    private static boolean ownReview(Actor actor, Map<String, Object> review) {
        if (review == null) return false;
        Map<String, Object> provenance = StubCall.child(StubCall.child(review, "execution"), "provenance");
        return actor.request.principalId.equals(provenance.get("principalId"))
            && actor.device.deviceId.equals(provenance.get("deviceId"));
    }

    /** The stored review a confirmation names, with its hash and grant. */
    private static Map<String, Object> reviewFor(Actor actor, Map<String, Object> body, String phase) {
        Map<String, Object> review = actor.organization.custody.reviews.get(StubCall.text(body, "reviewId"));
        if (review == null || !ownReview(actor, review) || !phase.equals(review.get("phase"))) {
            throw new Refusal(404, "REVIEW_NOT_FOUND", "서버에 이 검토 기록이 없습니다. 상자를 다시 검토해 주세요.");
        }
        Map<String, Object> provenance = StubCall.child(StubCall.child(review, "execution"), "provenance");
        if (!StubCall.text(body, "reviewHash").equals(review.get("reviewHash"))
            || !StubCall.text(body, "grantId").equals(provenance.get("grantId"))
            || !StubCall.text(body, "shipmentId").equals(provenance.get("shipmentId"))) {
            throw new Refusal(409, "REVIEW_MISMATCH", "검토한 내용과 다른 확정 요청입니다.");
        }
        return review;
    }

    private static void sameCommand(Map<String, Object> receipt, Map<String, Object> body, String phase) {
        if (!phase.equals(receipt.get("phase")) || !StubCall.text(body, "reviewId").equals(receipt.get("reviewId"))
            || !StubCall.text(body, "reviewHash").equals(receipt.get("reviewHash"))) {
            throw new Refusal(409, "COMMAND_ID_CONFLICT", "같은 확정 요청 번호가 다른 검토에 쓰였습니다.");
        }
    }

    /** A receive needs the actor's own current arrival proof at the shipment's destination, for its trip. */
    private static void arrivalProof(StubState state, Actor actor, Shipment shipment, String proofId) {
        if (proofId == null) throw new Refusal(409, "ARRIVAL_PROOF_REQUIRED", "도착지 QR로 도착 인증을 먼저 해 주세요.");
        for (Proof proof : actor.organization.verifications.values()) {
            if (!proof.proofId.equals(proofId)) continue;
            if (!proof.tripId.equals(shipment.tripId) || !proof.sessionId.equals(shipment.sessionId)
                || !proof.deviceId.equals(actor.device.deviceId)
                || !proof.stationDestination.sameAs(shipment.destination)) {
                throw new Refusal(409, "ARRIVAL_PROOF_MISMATCH", "이 배송의 도착지 인증이 아닙니다.");
            }
            if (state.now() >= proof.expiresAt()) {
                throw new Refusal(410, "ARRIVAL_PROOF_EXPIRED", "도착 인증 시간이 지났습니다. 도착지 QR을 다시 찍어 주세요.");
            }
            return;
        }
        throw new Refusal(404, "ARRIVAL_PROOF_NOT_FOUND", "서버에 이 도착 인증이 없습니다.");
    }

    /** The packs a load confirmed: those of the review its receipt names. */
    @SuppressWarnings("unchecked")
    private static List<String> packIds(Ledger ledger, Map<String, Object> receipt) {
        List<String> ids = new ArrayList<>();
        Map<String, Object> review = receipt == null ? null : ledger.reviews.get((String) receipt.get("reviewId"));
        if (review == null) return ids;
        for (Object reference : StubCall.list(review, "packReferences")) {
            ids.add((String) ((Map<String, Object>) reference).get("packHandlingUnitId"));
        }
        return ids;
    }

    static Map<String, Object> binding(Organization organization, Shipment shipment) {
        return Json.object(
            "organizationId", organization.id,
            "authorityId", organization.authorityId,
            "uom", "EA",
            "shipmentId", shipment.shipmentId,
            "sourcePositionId", shipment.sourcePositionId,
            "destinationPositionId", shipment.destinationPositionId,
            "destinationFingerprint", shipment.destination.fingerprint(),
            "sku", shipment.sku,
            "session", Json.object(
                "organization_id", organization.id,
                "trip_id", shipment.tripId,
                "session_id", shipment.sessionId,
                "device_id", shipment.deviceId,
                "started_at_epoch_ms", shipment.startedAt,
                "destination", shipment.destination.json(),
                "cargo", Json.object("description", shipment.description, "quantity", (long) shipment.packs.size(),
                    "unit", "PACK")));
    }

    private static Map<String, Object> capability(Shipment shipment, String phase) {
        boolean allowed = phase.equals(shipment.phase());
        return Json.object(
            "allowed", allowed,
            "grantId", allowed ? shipment.grantId(phase) : null,
            "reason", allowed ? null : "LOAD".equals(phase) ? "출고 단계가 아닙니다." : "인수 단계가 아닙니다.");
    }

    private static Map<String, Object> shipmentJson(StubState state, Actor actor, Shipment shipment) {
        Map<String, Object> json = Json.object(
            "organizationId", actor.organization.id,
            "authorityId", actor.organization.authorityId,
            "authority", "CONFIGURED_CONTROL_SERVICE",
            "binding", binding(actor.organization, shipment),
            "status", shipment.status,
            "capabilities", Json.object("load", capability(shipment, "LOAD"), "receive", capability(shipment, "RECEIVE")),
            "tracking", tracking(state, actor.organization, shipment));
        if (shipment.loadReceipt != null) json.put("loadReceipt", shipment.loadReceipt);
        if (shipment.receiveReceipt != null) json.put("receiveReceipt", shipment.receiveReceipt);
        return json;
    }

    private static Map<String, Object> execution(Actor actor, Shipment shipment, String phase, String grantId) {
        return Json.object(
            "schemaVersion", 2L,
            "mode", "SHIPMENT_DELEGATION",
            "actor", Json.object("actorId", actor.request.principalId, "roles", List.of("WAREHOUSE_OPERATOR")),
            "provenance", Json.object(
                "schemaVersion", 1L,
                "principalId", actor.request.principalId,
                "grantId", grantId,
                "phase", phase,
                "deviceId", actor.device.deviceId,
                "shipmentId", shipment.shipmentId,
                "positionId", "LOAD".equals(phase) ? shipment.sourcePositionId : shipment.destinationPositionId,
                "actorSessionId", actor.request.actorSessionId,
                "principalVersion", 1L,
                "roleVersion", 1L,
                "grantVersion", 1L));
    }
}
