// Stand-in (stubs/): the custody journey calls on the tracking-server stand-in, as MobileCustodyApi sends them,
// for the custody ledger's shipments (CustodyEndpoints: listed, loaded at source A, received at destination B):
// a shipment's one-way or round-trip plan (journey, journey/plan, journey/command), the empty return to origin A
// (journey/return, its start, verify, finish and cancel commands, return/command, ingest and reconcile of the
// return's GPS, return/route), the road plan that control saved (road-plan) and the outbound road route (route).
// The journey answers read the shipment's status and receive receipt; plans and returns live per StubState in a
// JourneyBook. Routes are straight lines at 40 km/h, said so in their labels, in the ROUTE shape the app's parser
// checks.
package com.dorvonor.carrier.stub;

import com.dorvonor.carrier.stub.StubCall.Refusal;
import com.dorvonor.carrier.stub.StubState.ActorRequest;
import com.dorvonor.carrier.stub.CustodyEndpoints.Shipment;
import com.dorvonor.carrier.stub.StubState.Destination;
import com.dorvonor.carrier.stub.StubState.DeviceCredential;
import com.dorvonor.carrier.stub.StubState.IssuedQr;
import com.dorvonor.carrier.stub.StubState.Organization;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

final class JourneyEndpoints {
    private JourneyEndpoints() {}

    private static final String CUSTODY = "/api/v1/mobile/custody";
    private static final long PROOF_LIFETIME_MS = 30 * 60 * 1000L;
    private static final List<String> LOCATION_FIELDS = List.of(
        "schema_version", "event_id", "organization_id", "trip_id", "session_id", "sequence",
        "recorded_at_epoch_ms", "received_at_epoch_ms", "latitude", "longitude", "accuracy_m", "speed_mps",
        "bearing_deg", "altitude_m", "provider", "permission_quality", "is_mock");

    /** A journey plan, its command receipt and, for a round trip, the empty return. */
    static final class Journey {
        final Map<String, Object> plan;
        final Map<String, Object> receipt;
        final String mode;
        final long plannedAt;
        Return ret;

        Journey(Map<String, Object> plan, Map<String, Object> receipt, String mode, long plannedAt) {
            this.plan = plan;
            this.receipt = receipt;
            this.mode = mode;
            this.plannedAt = plannedAt;
        }
    }

    static final class Return {
        final Map<String, Object> session;
        final String sessionId;
        final long startedAt;
        final Destination origin;
        final Map<String, Map<String, Object>> events = new LinkedHashMap<>();
        final Map<String, String> fingerprints = new LinkedHashMap<>();
        Map<String, Object> latest;
        long lastSequence;
        long insideSamples;
        Long lastQualifying;
        Double distance;
        Long arrivedAt;
        Map<String, Object> proof;
        Map<String, Object> finishReceipt;
        long updatedAt;

        Return(Map<String, Object> session, String sessionId, long startedAt, Destination origin, long now) {
            this.session = session;
            this.sessionId = sessionId;
            this.startedAt = startedAt;
            this.origin = origin;
            this.updatedAt = now;
        }

        String status() {
            if (finishReceipt != null) return "COMPLETED";
            return arrivedAt == null ? "RETURNING" : "ARRIVED";
        }

        Map<String, Object> state() {
            return Json.object(
                "schemaVersion", 1L,
                "session", session,
                "status", status(),
                "latestLocation", latest,
                "lastSequence", lastSequence,
                "receivedEventCount", (long) events.size(),
                "insideSamples", insideSamples,
                "lastQualifyingRecordedAtEpochMs", lastQualifying,
                "distanceToOriginM", distance,
                "arrivedAtEpochMs", arrivedAt,
                "proof", proof,
                "finishReceipt", finishReceipt,
                "updatedAtEpochMs", updatedAt);
        }
    }

    /** Everything the journey calls keep for one stand-in. */
    static final class JourneyBook {
        /** Plans by shipment id. */
        final Map<String, Journey> journeys = new LinkedHashMap<>();
        /** Return command receipts and cancellations by command id. */
        final Map<String, Map<String, Object>> returnCommands = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> cancellations = new LinkedHashMap<>();
    }

    private static final Map<StubState, JourneyBook> BOOKS = new WeakHashMap<>();

    static JourneyBook book(StubState state) {
        synchronized (BOOKS) {
            return BOOKS.computeIfAbsent(state, s -> new JourneyBook());
        }
    }

    // --- operator ---

    /** Control saves the road plan from A to B (the straight line, as the stand-in has no road network). */
    static void saveRoadPlan(StubState state, String organizationId, String shipmentId) {
        Shipment shipment = CustodyEndpoints.shipment(state, organizationId, shipmentId);
        long now = state.now();
        Map<String, Object> route = route(now, shipment.source.latitude, shipment.source.longitude,
            shipment.destination.latitude, shipment.destination.longitude, "직선 계획 경로 (시험용 대체 서버)");
        long version = shipment.roadPlan == null ? 1L : (Long) shipment.roadPlan.get("version") + 1;
        shipment.roadPlan = Json.object(
            "schemaVersion", 1L,
            "organizationId", shipment.organizationId,
            "authorityId", shipment.authorityId,
            "shipmentId", shipment.shipmentId,
            "sourcePositionId", shipment.sourcePositionId,
            "destinationPositionId", shipment.destinationPositionId,
            "destinationFingerprint", shipment.destination.fingerprint(),
            "sourceDestinationFingerprint", shipment.source.fingerprint(),
            "origin", shipment.source.json(),
            "destination", shipment.destination.json(),
            "route", route,
            "geometrySha256", geometrySha256(route),
            "plannedAtEpochMs", now,
            "planId", "road-plan-" + UUID.randomUUID(),
            "version", version,
            "planCommandId", "road-plan-command-" + UUID.randomUUID(),
            "routeIndex", 0L);
    }

    // --- GET journey, journey/command, road-plan, route ---

    /** GET journey?Q&shipmentId= (schema 2). */
    static Object journey(StubState state, StubCall call) {
        Actor actor = actor(state, call, call.queryText("expectedOrganizationId"), call.queryText("expectedAuthorityId"));
        Shipment shipment = owned(state, actor, call.queryText("shipmentId"));
        Journey journey = book(state).journeys.get(shipment.shipmentId);
        String phase;
        Object progress = null;
        if (journey == null) {
            phase = "UNPLANNED";
        } else if (shipment.receiveReceipt == null) {
            phase = "OUTBOUND_PENDING";
        } else if ("ONE_WAY".equals(journey.mode)) {
            phase = "COMPLETED";
        } else if (journey.ret == null) {
            phase = "RETURN_REQUIRED";
        } else {
            String status = journey.ret.status();
            phase = "RETURNING".equals(status) ? "RETURNING" : "ARRIVED".equals(status) ? "RETURN_ARRIVED" : "COMPLETED";
            Map<String, Object> finish = journey.ret.finishReceipt;
            progress = Json.object(
                "sessionId", journey.ret.sessionId,
                "status", status,
                "finishCommandId", finish == null ? null : finish.get("commandId"),
                "finishedAtEpochMs", finish == null ? null : finish.get("finishedAtEpochMs"));
        }
        return Json.object(
            "schemaVersion", 2L,
            "organizationId", shipment.organizationId,
            "authorityId", shipment.authorityId,
            "shipmentId", shipment.shipmentId,
            "plan", journey == null ? null : journey.plan,
            "source", shipment.origin(),
            "phase", phase,
            "outboundReceiveCommandId", journey == null ? null : shipment.receiveCommandId(),
            "observedAtEpochMs", state.now(),
            "returnTrackingSupported", true,
            "returnProgress", progress);
    }

    /** GET journey/command?Q&commandId= */
    static Object journeyCommand(StubState state, StubCall call) {
        Actor actor = actor(state, call, call.queryText("expectedOrganizationId"), call.queryText("expectedAuthorityId"));
        String commandId = call.queryText("commandId");
        for (Journey journey : book(state).journeys.values()) {
            if (journey.receipt.get("commandId").equals(commandId)
                && actor.principalId.equals(owner(journey.plan).get("principalId"))) {
                return journey.receipt;
            }
        }
        throw new Refusal(404, "JOURNEY_COMMAND_NOT_FOUND", "이 운행 계획 요청의 처리 기록이 없습니다.");
    }

    /** GET road-plan?Q&shipmentId= */
    static Object roadPlan(StubState state, StubCall call) {
        Actor actor = actor(state, call, call.queryText("expectedOrganizationId"), call.queryText("expectedAuthorityId"));
        Shipment shipment = owned(state, actor, call.queryText("shipmentId"));
        return Json.object(
            "schemaVersion", 1L,
            "organizationId", shipment.organizationId,
            "authorityId", shipment.authorityId,
            "shipmentId", shipment.shipmentId,
            "observedAtEpochMs", state.now(),
            "plan", shipment.roadPlan);
    }

    /** GET route?Q&shipmentId=&sessionId= : the outbound trip's route from its last location to B. */
    static Object outboundRoute(StubState state, StubCall call) {
        Actor actor = actor(state, call, call.queryText("expectedOrganizationId"), call.queryText("expectedAuthorityId"));
        Shipment shipment = owned(state, actor, call.queryText("shipmentId"));
        if (!shipment.sessionId.equals(call.queryText("sessionId"))) {
            throw new Refusal(404, "TRIP_NOT_FOUND", "서버에서 현재 운송 세션을 찾지 못했습니다.");
        }
        StubState.Trip trip = state.organization(shipment.organizationId).trips.get(shipment.tripId);
        if (trip == null || !trip.sessionId.equals(shipment.sessionId) || trip.latest == null) {
            throw new Refusal(409, "LOCATION_REQUIRED", "첫 GPS 서버 동기화를 기다리는 중입니다.");
        }
        long now = state.now();
        return Json.object(
            "schema_version", "routing.trip-route.v1",
            "organization_id", shipment.organizationId,
            "trip_id", shipment.tripId,
            "session_id", shipment.sessionId,
            "authority_id", shipment.authorityId,
            "shipment_id", shipment.shipmentId,
            "device_id", shipment.deviceId,
            "source_event_id", trip.latest.eventId,
            "source_sequence", trip.latest.sequence,
            "source_recorded_at_epoch_ms", trip.latest.recordedAt,
            "route", route(now, trip.latest.latitude, trip.latest.longitude, shipment.destination.latitude,
                shipment.destination.longitude, "직선 경로 (시험용 대체 서버)"));
    }

    // --- POST journey/plan ---

    static Object plan(StubState state, StubCall call) {
        Map<String, Object> body = call.body();
        exactKeys(body, Set.of("expectedOrganizationId", "expectedAuthorityId", "commandId", "shipmentId",
            "outboundTripId", "outboundSessionId", "mode", "sourceDestinationFingerprint"));
        Actor actor = actor(state, call, StubCall.text(body, "expectedOrganizationId"),
            StubCall.text(body, "expectedAuthorityId"));
        Shipment shipment = owned(state, actor, StubCall.text(body, "shipmentId"));
        String commandId = commandId(body, "commandId");
        JourneyBook book = book(state);
        Journey existing = book.journeys.get(shipment.shipmentId);
        if (existing != null) {
            if (existing.receipt.get("commandId").equals(commandId)) return existing.receipt;
            throw new Refusal(409, "JOURNEY_ALREADY_PLANNED", "이미 저장된 운행 계획이 있습니다.");
        }
        if (!shipment.tripId.equals(StubCall.text(body, "outboundTripId"))
            || !shipment.sessionId.equals(StubCall.text(body, "outboundSessionId"))) {
            throw new Refusal(409, "OUTBOUND_MISMATCH", "배송의 출고 운행과 다른 계획 요청입니다.");
        }
        if (shipment.receiveReceipt != null) {
            throw new Refusal(409, "ALREADY_RECEIVED", "이미 인수된 배송에는 새 운행 계획을 만들지 않습니다.");
        }
        String mode = StubCall.text(body, "mode");
        if (!mode.equals("ONE_WAY") && !mode.equals("ROUND_TRIP")) throw StubCall.invalid("mode");
        String fingerprint = StubCall.optionalText(body, "sourceDestinationFingerprint");
        if (fingerprint != null && !fingerprint.equals(shipment.source.fingerprint())) {
            throw new Refusal(409, "SOURCE_CHANGED", "출발 거점의 위치 명세가 바뀌었습니다. 다시 확인해 주세요.");
        }
        if (mode.equals("ROUND_TRIP") && fingerprint == null) {
            throw new Refusal(400, "ORIGIN_REQUIRED", "왕복 운행에는 출발 거점의 복귀 위치가 필요합니다.");
        }
        long now = state.now();
        Map<String, Object> outbound = new LinkedHashMap<>(
            CustodyEndpoints.binding(state.organization(shipment.organizationId), shipment));
        Map<String, Object> plan = Json.object(
            "schemaVersion", 1L,
            "organizationId", shipment.organizationId,
            "authorityId", shipment.authorityId,
            "journeyId", "journey-" + UUID.randomUUID(),
            "shipmentId", shipment.shipmentId,
            "mode", mode,
            "owner", Json.object("principalId", actor.principalId, "deviceId", actor.deviceId,
                "actorSessionId", actor.actorSessionId),
            "outbound", outbound,
            "origin", fingerprint == null ? null : shipment.origin(),
            "plannedAtEpochMs", now,
            "planCommandId", commandId,
            "version", 1L);
        Map<String, Object> receipt = Json.object(
            "schemaVersion", 1L,
            "commandId", commandId,
            "plan", plan,
            "inventoryJournalDelta", 0L,
            "trackingStarted", false);
        book.journeys.put(shipment.shipmentId, new Journey(plan, receipt, mode, now));
        return receipt;
    }

    // --- the empty return ---

    /** GET journey/return?Q&shipmentId=&journeyId= */
    static Object returnState(StubState state, StubCall call) {
        Actor actor = actor(state, call, call.queryText("expectedOrganizationId"), call.queryText("expectedAuthorityId"));
        Journey journey = roundTrip(state, actor, call.queryText("shipmentId"), call.queryText("journeyId"));
        return Json.object("schemaVersion", 1L, "state", journey.ret == null ? null : journey.ret.state(),
            "serverTimeEpochMs", state.now());
    }

    /** GET journey/return/command?Q&shipmentId=&journeyId=&commandId= */
    static Object returnCommand(StubState state, StubCall call) {
        Actor actor = actor(state, call, call.queryText("expectedOrganizationId"), call.queryText("expectedAuthorityId"));
        roundTrip(state, actor, call.queryText("shipmentId"), call.queryText("journeyId"));
        Map<String, Object> receipt = book(state).returnCommands.get(call.queryText("commandId"));
        if (receipt == null) {
            throw new Refusal(404, "RETURN_COMMAND_NOT_FOUND", "이 복귀 요청의 처리 기록이 없습니다.");
        }
        return receipt;
    }

    /** GET journey/return/route?Q&shipmentId=&journeyId=&sessionId= : from the last return location to A. */
    static Object returnRoute(StubState state, StubCall call) {
        Actor actor = actor(state, call, call.queryText("expectedOrganizationId"), call.queryText("expectedAuthorityId"));
        Journey journey = roundTrip(state, actor, call.queryText("shipmentId"), call.queryText("journeyId"));
        Return ret = journey.ret;
        if (ret == null || !ret.sessionId.equals(call.queryText("sessionId"))) {
            throw new Refusal(404, "RETURN_NOT_FOUND", "서버에서 복귀 운행을 찾지 못했습니다.");
        }
        if (ret.latest == null) throw new Refusal(409, "LOCATION_REQUIRED", "첫 복귀 GPS 동기화를 기다리는 중입니다.");
        Map<String, Object> latest = ret.latest;
        return Json.object(
            "schema_version", "routing.return-route.v1",
            "organization_id", ret.session.get("organizationId"),
            "authority_id", ret.session.get("authorityId"),
            "shipment_id", ret.session.get("shipmentId"),
            "journey_id", ret.session.get("journeyId"),
            "trip_id", ret.session.get("tripId"),
            "session_id", ret.sessionId,
            "source_event_id", latest.get("event_id"),
            "source_sequence", latest.get("sequence"),
            "source_recorded_at_epoch_ms", latest.get("recorded_at_epoch_ms"),
            "route", route(state.now(), ((Number) latest.get("latitude")).doubleValue(),
                ((Number) latest.get("longitude")).doubleValue(), ret.origin.latitude, ret.origin.longitude,
                "직선 복귀 경로 (시험용 대체 서버)"));
    }

    /** POST journey/return/start {base, commandId, startedAtEpochMs, outboundReceiveCommandId} */
    static Object start(StubState state, StubCall call) {
        Map<String, Object> body = call.body();
        exactKeys(body, Set.of("expectedOrganizationId", "expectedAuthorityId", "shipmentId", "journeyId",
            "sessionId", "commandId", "startedAtEpochMs", "outboundReceiveCommandId"));
        Command command = command(state, call, body);
        Map<String, Object> replay = replay(state, command, "START");
        if (replay != null) return replay;
        Journey journey = command.journey;
        Shipment shipment = command.shipment;
        if (shipment.receiveReceipt == null) {
            throw new Refusal(409, "RETURN_NOT_REQUIRED", "B에서 인수를 마친 뒤 복귀를 시작할 수 있습니다.");
        }
        if (!shipment.receiveCommandId().equals(StubCall.text(body, "outboundReceiveCommandId"))) {
            throw new Refusal(409, "RECEIVE_MISMATCH", "원래 인수 요청과 다른 복귀 시작 요청입니다.");
        }
        if (journey.ret != null) throw new Refusal(409, "RETURN_ALREADY_STARTED", "이미 시작된 복귀 운행이 있습니다.");
        String sessionId = command.sessionId;
        if (sessionId.equals(shipment.sessionId)) throw StubCall.invalid("sessionId");
        long startedAt = StubCall.whole(body, "startedAtEpochMs");
        if (startedAt < journey.plannedAt) throw StubCall.invalid("startedAtEpochMs");
        Map<String, Object> session = Json.object(
            "schemaVersion", 1L,
            "kind", "EMPTY_RETURN",
            "organizationId", shipment.organizationId,
            "authorityId", shipment.authorityId,
            "shipmentId", shipment.shipmentId,
            "journeyId", journey.plan.get("journeyId"),
            "tripId", "return:" + journey.plan.get("journeyId"),
            "sessionId", sessionId,
            "owner", Json.object("principalId", command.actor.principalId, "deviceId", command.actor.deviceId,
                "actorSessionId", command.actor.actorSessionId),
            "origin", journey.plan.get("origin"),
            "startedAtEpochMs", startedAt,
            "startCommandId", command.commandId,
            "outboundReceiveCommandId", shipment.receiveCommandId());
        journey.ret = new Return(session, sessionId, startedAt, shipment.source, state.now());
        return record(state, command, "START", null, null);
    }

    /** POST journey/return/verify {base, commandId, token}: the QR of origin A, issued by its station terminal. */
    static Object verify(StubState state, StubCall call) {
        Map<String, Object> body = call.body();
        exactKeys(body, Set.of("expectedOrganizationId", "expectedAuthorityId", "shipmentId", "journeyId",
            "sessionId", "commandId", "token"));
        Command command = command(state, call, body);
        Map<String, Object> replay = replay(state, command, "VERIFY");
        if (replay != null) return replay;
        Return ret = session(command);
        if (!"ARRIVED".equals(ret.status())) {
            throw new Refusal(409, "RETURN_NOT_ARRIVED", "출발지 A 도착이 확인된 뒤 QR을 인증할 수 있습니다.");
        }
        String token = StubCall.text(body, "token");
        if (token.length() > 4096) throw StubCall.invalid("token");
        long now = state.now();
        IssuedQr qr = state.organization(command.shipment.organizationId).qrTokens.get(token);
        if (qr == null) {
            throw new Refusal(400, "INVALID_QR_TOKEN", "거점에서 발급한 QR이 아닙니다. 거점 화면의 QR을 다시 스캔해 주세요.");
        }
        if (now >= qr.expiresAt) {
            throw new Refusal(410, "QR_EXPIRED", "QR 유효 시간이 지났습니다. 거점 화면의 새 QR을 스캔해 주세요.");
        }
        StubState.Station station = state.organization(command.shipment.organizationId).stations.get(qr.stationId);
        if (station == null || StubState.distanceMeters(station.destination.latitude, station.destination.longitude,
            ret.origin.latitude, ret.origin.longitude) > ret.origin.radiusMeters + station.destination.radiusMeters) {
            throw new Refusal(409, "WRONG_STATION", "출발지 A 거점의 QR이 아닙니다. A 거점 화면의 QR을 촬영해 주세요.");
        }
        ret.proof = Json.object(
            "proofId", "return-proof-" + UUID.randomUUID(),
            "verificationId", command.commandId,
            "terminalId", qr.terminalId,
            "stationId", qr.stationId,
            "destinationFingerprint", ret.origin.fingerprint(),
            "verifiedAtEpochMs", now,
            "expiresAtEpochMs", now + PROOF_LIFETIME_MS);
        ret.updatedAt = now;
        return record(state, command, "VERIFY", ret.proof, null);
    }

    /** POST journey/return/finish {base, commandId, proofId, confirmedAtEpochMs} */
    static Object finish(StubState state, StubCall call) {
        Map<String, Object> body = call.body();
        exactKeys(body, Set.of("expectedOrganizationId", "expectedAuthorityId", "shipmentId", "journeyId",
            "sessionId", "commandId", "proofId", "confirmedAtEpochMs"));
        Command command = command(state, call, body);
        Map<String, Object> replay = replay(state, command, "FINISH");
        if (replay != null) return replay;
        Return ret = session(command);
        if (ret.finishReceipt != null) throw new Refusal(409, "RETURN_COMPLETED", "이미 완료된 복귀 운행입니다.");
        Map<String, Object> proof = ret.proof;
        if (!"ARRIVED".equals(ret.status()) || proof == null
            || !proof.get("proofId").equals(StubCall.text(body, "proofId"))) {
            throw new Refusal(409, "RETURN_PROOF_REQUIRED", "출발지 A의 QR 인증을 먼저 마쳐 주세요.");
        }
        long now = state.now();
        if (now >= (Long) proof.get("expiresAtEpochMs")) {
            throw new Refusal(410, "RETURN_PROOF_EXPIRED", "출발지 A 인증이 만료되었습니다. QR을 다시 촬영해 주세요.");
        }
        long confirmedAt = StubCall.whole(body, "confirmedAtEpochMs");
        if (confirmedAt < ret.startedAt) throw StubCall.invalid("confirmedAtEpochMs");
        Map<String, Object> receipt = record(state, command, "FINISH", proof, now);
        ret.finishReceipt = receipt;
        ret.updatedAt = now;
        return receipt;
    }

    /** POST journey/return/cancel {base, commandId, action, requestBodySha256} */
    static Object cancel(StubState state, StubCall call) {
        Map<String, Object> body = call.body();
        exactKeys(body, Set.of("expectedOrganizationId", "expectedAuthorityId", "shipmentId", "journeyId",
            "sessionId", "commandId", "action", "requestBodySha256"));
        Command command = command(state, call, body);
        String action = StubCall.text(body, "action");
        if (!Set.of("START", "VERIFY", "FINISH").contains(action)) throw StubCall.invalid("action");
        String bodySha = StubCall.text(body, "requestBodySha256");
        if (!bodySha.matches("[0-9a-f]{64}")) throw StubCall.invalid("requestBodySha256");
        JourneyBook book = book(state);
        Map<String, Object> receipt = book.returnCommands.get(command.commandId);
        if (receipt != null) {
            if (!receipt.get("action").equals(action)) {
                throw new Refusal(409, "COMMAND_CONFLICT", "같은 요청 번호의 다른 복귀 요청이 있습니다.");
            }
            return Json.object("schemaVersion", 1L, "status", "CONFIRMED", "action", action,
                "commandId", command.commandId, "requestBodySha256", bodySha, "receipt", receipt, "cancellation", null);
        }
        Map<String, Object> cancellation = book.cancellations.get(command.commandId);
        if (cancellation == null) {
            cancellation = Json.object(
                "sessionId", command.sessionId,
                "owner", Json.object("principalId", command.actor.principalId, "deviceId", command.actor.deviceId,
                    "actorSessionId", command.actor.actorSessionId),
                "cancelledAtEpochMs", state.now());
            book.cancellations.put(command.commandId, cancellation);
        }
        return Json.object("schemaVersion", 1L, "status", "CANCELLED", "action", action,
            "commandId", command.commandId, "requestBodySha256", bodySha, "receipt", null,
            "cancellation", cancellation);
    }

    /** POST journey/return/ingest {base, events[1..50]} */
    static Object ingest(StubState state, StubCall call) {
        Map<String, Object> body = call.body();
        exactKeys(body, Set.of("expectedOrganizationId", "expectedAuthorityId", "shipmentId", "journeyId",
            "sessionId", "events"));
        Batch batch = batch(state, call, body);
        Return ret = batch.ret;
        if (ret.finishReceipt != null) throw new Refusal(409, "RETURN_COMPLETED", "이미 완료된 복귀 운행입니다.");
        List<Object> accepted = new ArrayList<>();
        List<Object> duplicates = new ArrayList<>();
        if (batch.events.isEmpty() || batch.events.size() > 50) throw StubCall.invalid("events");
        long now = state.now();
        for (Map<String, Object> event : batch.events) {
            String eventId = (String) event.get("event_id");
            String fingerprint = fingerprint(event);
            String known = ret.fingerprints.get(eventId);
            if (known != null) {
                if (!known.equals(fingerprint)) {
                    throw new Refusal(409, "PAYLOAD_CONFLICT", "같은 위치 번호에 다른 위치 원문이 왔습니다.");
                }
                duplicates.add(eventId);
                continue;
            }
            long sequence = StubCall.whole(event, "sequence");
            for (Map<String, Object> other : ret.events.values()) {
                if (StubCall.whole(other, "sequence") == sequence) {
                    throw new Refusal(409, "SEQUENCE_CONFLICT", "같은 순번의 다른 위치가 이미 있습니다.");
                }
            }
            ret.events.put(eventId, event);
            ret.fingerprints.put(eventId, fingerprint);
            accepted.add(eventId);
            if (ret.latest == null || sequence > StubCall.whole(ret.latest, "sequence")) {
                ret.latest = event;
                double latitude = StubCall.decimal(event, "latitude");
                double longitude = StubCall.decimal(event, "longitude");
                ret.distance = Math.round(StubState.distanceMeters(latitude, longitude, ret.origin.latitude,
                    ret.origin.longitude) * 10) / 10.0;
            }
            ret.lastSequence = Math.max(ret.lastSequence, sequence);
            double distance = StubState.distanceMeters(StubCall.decimal(event, "latitude"),
                StubCall.decimal(event, "longitude"), ret.origin.latitude, ret.origin.longitude);
            long recordedAt = StubCall.whole(event, "recorded_at_epoch_ms");
            if (distance <= ret.origin.radiusMeters && "precise".equals(event.get("permission_quality"))) {
                ret.insideSamples++;
                ret.lastQualifying = ret.lastQualifying == null ? recordedAt : Math.max(ret.lastQualifying, recordedAt);
                if (ret.insideSamples >= 2 && ret.arrivedAt == null) ret.arrivedAt = now;
            }
        }
        ret.updatedAt = now;
        return Json.object("schemaVersion", 1L, "state", ret.state(), "acceptedEventIds", accepted,
            "duplicateEventIds", duplicates, "serverTimeEpochMs", now, "inventoryJournalDelta", 0L);
    }

    /** POST journey/return/reconcile {base, events[], expiredReceipts[]}, at most 50 entries in all. */
    static Object reconcile(StubState state, StubCall call) {
        Map<String, Object> body = call.body();
        exactKeys(body, Set.of("expectedOrganizationId", "expectedAuthorityId", "shipmentId", "journeyId",
            "sessionId", "events", "expiredReceipts"));
        Batch batch = batch(state, call, body);
        Return ret = batch.ret;
        List<Object> expired = StubCall.list(body, "expiredReceipts");
        if (batch.events.size() + expired.size() > 50) throw StubCall.invalid("events");
        boolean completed = ret.finishReceipt != null;
        boolean allAccepted = true;
        List<Object> results = new ArrayList<>();
        for (Map<String, Object> event : batch.events) {
            String eventId = (String) event.get("event_id");
            String fingerprint = fingerprint(event);
            String known = ret.fingerprints.get(eventId);
            long sequence = StubCall.whole(event, "sequence");
            String status;
            if (known != null) {
                status = known.equals(fingerprint) ? "ACCEPTED" : "PAYLOAD_CONFLICT";
            } else if (completed) {
                status = "AFTER_COMPLETION";
            } else {
                status = sequence > ret.lastSequence ? "REPLAY_REQUIRED" : "HISTORICAL_REPLAY_REQUIRED";
                for (Map<String, Object> other : ret.events.values()) {
                    if (StubCall.whole(other, "sequence") == sequence) status = "SEQUENCE_CONFLICT";
                }
            }
            allAccepted &= status.equals("ACCEPTED");
            results.add(Json.object("event_id", eventId, "sequence", sequence, "payload_fingerprint", fingerprint,
                "status", status));
        }
        for (Object item : expired) {
            if (!(item instanceof Map)) throw StubCall.invalid("expiredReceipts");
            @SuppressWarnings("unchecked")
            Map<String, Object> receipt = (Map<String, Object>) item;
            exactKeys(receipt, Set.of("event_id", "sequence", "payload_fingerprint"));
            String eventId = StubCall.text(receipt, "event_id");
            String fingerprint = StubCall.optionalText(receipt, "payload_fingerprint");
            String known = ret.fingerprints.get(eventId);
            String status = known == null ? "RAW_EXPIRED"
                : fingerprint == null ? "UNVERIFIABLE"
                : known.equals(fingerprint) ? "ACCEPTED" : "PAYLOAD_CONFLICT";
            allAccepted &= status.equals("ACCEPTED");
            results.add(Json.object("event_id", eventId, "sequence", StubCall.whole(receipt, "sequence"),
                "payload_fingerprint", fingerprint, "status", status));
        }
        return Json.object("schemaVersion", 1L, "state", ret.state(), "events", results,
            "resumeAllowed", !completed && allAccepted, "serverTimeEpochMs", state.now());
    }

    // --- helpers ---

    /** The approved actor behind the device credential and the actor token. */
    static final class Actor {
        final String organizationId;
        final String deviceId;
        final String principalId;
        final String actorSessionId;

        Actor(String organizationId, String deviceId, String principalId, String actorSessionId) {
            this.organizationId = organizationId;
            this.deviceId = deviceId;
            this.principalId = principalId;
            this.actorSessionId = actorSessionId;
        }
    }

    private static Actor actor(StubState state, StubCall call, String organizationId, String authorityId) {
        DeviceCredential device = EnrollmentEndpoints.device(state, call);
        Organization organization = state.organization(device.organizationId);
        if (!organization.id.equals(organizationId) || !organization.authorityId.equals(authorityId)) {
            throw new Refusal(409, "AUTHORITY_MISMATCH", "요청한 조직·원장이 이 서버와 다릅니다.");
        }
        String token = call.header("X-GPS-Actor-Token");
        if (token == null) throw new Refusal(401, "ACTOR_TOKEN_REQUIRED", "담당자 인증 값이 필요합니다.");
        String requestId = organization.actorTokenHashes.get(StubState.sha256Hex(token));
        ActorRequest request = requestId == null ? null : organization.actorRequests.get(requestId);
        if (request == null || !request.approved() || !request.deviceId.equals(device.deviceId)) {
            throw new Refusal(403, "ACTOR_NOT_APPROVED", "승인된 업무계정이 아닙니다.");
        }
        if (state.now() >= request.sessionExpiresAt) {
            throw new Refusal(401, "ACTOR_SESSION_EXPIRED", "업무계정의 인증이 만료되었습니다.");
        }
        return new Actor(organization.id, device.deviceId, request.principalId, request.actorSessionId);
    }

    private static Shipment owned(StubState state, Actor actor, String shipmentId) {
        Shipment shipment = state.organization(actor.organizationId).custody.shipments.get(shipmentId);
        if (shipment == null || !shipment.deviceId.equals(actor.deviceId) || !shipment.principalId.equals(actor.principalId)) {
            throw new Refusal(404, "SHIPMENT_NOT_FOUND", "이 휴대폰에 배정된 배송을 찾지 못했습니다.");
        }
        return shipment;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> owner(Map<String, Object> plan) {
        return (Map<String, Object>) plan.get("owner");
    }

    private static Journey roundTrip(StubState state, Actor actor, String shipmentId, String journeyId) {
        Shipment shipment = owned(state, actor, shipmentId);
        Journey journey = book(state).journeys.get(shipment.shipmentId);
        if (journey == null || !journey.plan.get("journeyId").equals(journeyId) || !"ROUND_TRIP".equals(journey.mode)) {
            throw new Refusal(404, "JOURNEY_NOT_FOUND", "왕복 운행 계획을 찾지 못했습니다.");
        }
        if (!actor.principalId.equals(owner(journey.plan).get("principalId"))) {
            throw new Refusal(403, "JOURNEY_OWNER_MISMATCH", "다른 담당자의 운행 계획입니다.");
        }
        return journey;
    }

    /** A return command's scope: base keys, the round trip and its command id. */
    private static final class Command {
        Actor actor;
        Shipment shipment;
        Journey journey;
        String sessionId;
        String commandId;
    }

    private static Command command(StubState state, StubCall call, Map<String, Object> body) {
        Command command = new Command();
        command.actor = actor(state, call, StubCall.text(body, "expectedOrganizationId"),
            StubCall.text(body, "expectedAuthorityId"));
        command.journey = roundTrip(state, command.actor, StubCall.text(body, "shipmentId"),
            StubCall.text(body, "journeyId"));
        command.shipment = owned(state, command.actor, StubCall.text(body, "shipmentId"));
        command.sessionId = StubCall.text(body, "sessionId");
        command.commandId = commandId(body, "commandId");
        if (book(state).cancellations.containsKey(command.commandId)) {
            throw new Refusal(409, "COMMAND_CANCELLED", "정리된 요청은 다시 실행하지 않습니다. 새 요청을 만들어 주세요.");
        }
        return command;
    }

    private static Map<String, Object> replay(StubState state, Command command, String action) {
        Map<String, Object> receipt = book(state).returnCommands.get(command.commandId);
        if (receipt == null) return null;
        if (!receipt.get("action").equals(action)) {
            throw new Refusal(409, "COMMAND_CONFLICT", "같은 요청 번호의 다른 복귀 요청이 있습니다.");
        }
        return receipt;
    }

    private static Return session(Command command) {
        Return ret = command.journey.ret;
        if (ret == null || !ret.sessionId.equals(command.sessionId)) {
            throw new Refusal(404, "RETURN_NOT_FOUND", "서버에서 복귀 운행을 찾지 못했습니다.");
        }
        return ret;
    }

    private static Map<String, Object> record(StubState state, Command command, String action,
                                              Map<String, Object> proof, Long finishedAt) {
        Map<String, Object> receipt = Json.object(
            "schemaVersion", 1L,
            "action", action,
            "commandId", command.commandId,
            "session", command.journey.ret.session,
            "proof", proof,
            "finishedAtEpochMs", finishedAt,
            "inventoryJournalDelta", 0L);
        book(state).returnCommands.put(command.commandId, receipt);
        return receipt;
    }

    /** A GPS batch of the return: scope, session and the carrier.location.v1 events of its trip. */
    private static final class Batch {
        Return ret;
        List<Map<String, Object>> events;
    }

    @SuppressWarnings("unchecked")
    private static Batch batch(StubState state, StubCall call, Map<String, Object> body) {
        Actor actor = actor(state, call, StubCall.text(body, "expectedOrganizationId"),
            StubCall.text(body, "expectedAuthorityId"));
        Journey journey = roundTrip(state, actor, StubCall.text(body, "shipmentId"), StubCall.text(body, "journeyId"));
        Return ret = journey.ret;
        if (ret == null || !ret.sessionId.equals(StubCall.text(body, "sessionId"))) {
            throw new Refusal(404, "RETURN_NOT_FOUND", "서버에서 복귀 운행을 찾지 못했습니다.");
        }
        Batch batch = new Batch();
        batch.ret = ret;
        batch.events = new ArrayList<>();
        for (Object item : StubCall.list(body, "events")) {
            if (!(item instanceof Map)) throw StubCall.invalid("events");
            Map<String, Object> event = (Map<String, Object>) item;
            exactKeys(event, Set.copyOf(LOCATION_FIELDS));
            if (!"carrier.location.v1".equals(event.get("schema_version"))
                || !ret.session.get("organizationId").equals(event.get("organization_id"))
                || !ret.session.get("tripId").equals(event.get("trip_id"))
                || !ret.sessionId.equals(event.get("session_id"))) {
                throw new Refusal(400, "EVENT_SCOPE_MISMATCH", "복귀 운행과 다른 위치입니다.");
            }
            StubCall.text(event, "event_id");
            if (StubCall.whole(event, "sequence") < 1) throw StubCall.invalid("sequence");
            if (StubCall.whole(event, "recorded_at_epoch_ms") < ret.startedAt) throw StubCall.invalid("recorded_at_epoch_ms");
            StubCall.decimal(event, "latitude");
            StubCall.decimal(event, "longitude");
            batch.events.add(event);
        }
        return batch;
    }

    private static String commandId(Map<String, Object> body, String key) {
        String value = StubCall.text(body, key);
        if (value.length() < 8 || value.length() > 128 || !value.matches("[A-Za-z0-9][A-Za-z0-9._:-]*")) {
            throw StubCall.invalid(key);
        }
        return value;
    }

    private static void exactKeys(Map<String, Object> body, Set<String> keys) {
        if (!body.keySet().equals(keys)) {
            throw new Refusal(400, "INVALID_REQUEST", "요청 항목이 다릅니다: " + body.keySet());
        }
    }

    /**
     * LocationFingerprint: sha256 hex of "carrier.location.fingerprint.v1" and the 17 fields in order, joined
     * by "\n"; null "z:", booleans "b:0"/"b:1", numbers "n:" + the 16 hex digits of the double's bits (-0 as
     * 0), strings "s:" + base64url without padding.
     */
    static String fingerprint(Map<String, Object> event) {
        StringBuilder input = new StringBuilder("carrier.location.fingerprint.v1");
        for (String key : LOCATION_FIELDS) {
            Object value = event.get(key);
            input.append('\n');
            if (value == null || value == Json.NULL) {
                input.append("z:");
            } else if (value instanceof Boolean) {
                input.append((Boolean) value ? "b:1" : "b:0");
            } else if (value instanceof Number) {
                double number = ((Number) value).doubleValue();
                if (number == 0.0) number = 0.0;
                String hex = Long.toHexString(Double.doubleToLongBits(number));
                input.append("n:").append("0".repeat(16 - hex.length())).append(hex);
            } else if (value instanceof String) {
                input.append("s:").append(Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(((String) value).getBytes(StandardCharsets.UTF_8)));
            } else {
                throw StubCall.invalid(key);
            }
        }
        return StubState.sha256Hex(input.toString());
    }

    /** The straight line from one point to another at 40 km/h, in the ROUTE shape (osrm, no traffic). */
    static Map<String, Object> route(long now, double fromLat, double fromLon, double toLat, double toLon, String label) {
        double distance = Math.round(StubState.distanceMeters(fromLat, fromLon, toLat, toLon) * 10) / 10.0;
        if (distance == 0 && (fromLat != toLat || fromLon != toLon)) distance = 0.1;
        long duration = distance == 0 ? 0 : (long) Math.max(1, Math.ceil(distance / (40_000.0 / 3600.0)));
        int points = distance == 0 ? 2 : 11;
        List<Object> coordinates = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            double t = distance == 0 ? 0 : i / (double) (points - 1);
            boolean last = i == points - 1;
            coordinates.add(Json.object(
                "longitude", last ? toLon : fromLon + (toLon - fromLon) * t,
                "latitude", last ? toLat : fromLat + (toLat - fromLat) * t));
        }
        // The provider field says osrm, but no routing service is called: the geometry is the
        // straight line built above, with eleven points or two when the distance is zero, and the
        // duration is that distance at a flat 40 km/h. A real OSRM route follows the road network
        // and takes its times from OSRM's own speed profile.
        return Json.object(
            "schema_version", "routing.route.v1",
            "provider", "osrm",
            "provider_label", label,
            "traffic_model", "none",
            "traffic_label", "교통 정보 없음",
            "origin", Json.object("longitude", fromLon, "latitude", fromLat),
            "destination", Json.object("longitude", toLon, "latitude", toLat),
            "distance_m", distance,
            "duration_s", duration,
            "eta_epoch_ms", now + duration * 1000,
            "fetched_at_epoch_ms", now,
            "expires_at_epoch_ms", now + 5 * 60_000L,
            "coordinates", coordinates,
            "traffic_segments", List.of(Json.object("level", "unknown", "speed_kph", null, "coordinates", coordinates)),
            "cache_hit", false);
    }

    /** sha256 hex of the compact JSON [[lon,lat],...], numbers written as the app writes them. */
    @SuppressWarnings("unchecked")
    private static String geometrySha256(Map<String, Object> route) {
        StringBuilder json = new StringBuilder("[");
        boolean first = true;
        for (Object item : (List<Object>) route.get("coordinates")) {
            Map<String, Object> point = (Map<String, Object>) item;
            if (!first) json.append(',');
            first = false;
            json.append('[').append(number((Double) point.get("longitude"))).append(',')
                .append(number((Double) point.get("latitude"))).append(']');
        }
        return StubState.sha256Hex(json.append(']').toString());
    }

    private static String number(double value) {
        return value == Math.rint(value) && Math.abs(value) < 1e15 ? Long.toString((long) value) : Double.toString(value);
    }
}
