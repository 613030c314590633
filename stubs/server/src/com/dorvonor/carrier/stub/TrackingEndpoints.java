// Stand-in (stubs/): tracking calls on the tracking-server stand-in, as TrackingApiClient sends them: location
// batches (accepted and duplicate event ids, distance to the destination, ARRIVED inside its radius), completion
// with a valid station arrival proof (then DELIVERED), reconciliation after a restart (TrackingReconciliationApi)
// and the trip's route from the last location.
package com.dorvonor.carrier.stub;

import com.dorvonor.carrier.stub.StubCall.Refusal;
import com.dorvonor.carrier.stub.StubState.DeviceCredential;
import com.dorvonor.carrier.stub.StubState.Destination;
import com.dorvonor.carrier.stub.StubState.LocationEvent;
import com.dorvonor.carrier.stub.StubState.Organization;
import com.dorvonor.carrier.stub.StubState.Proof;
import com.dorvonor.carrier.stub.StubState.Trip;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class TrackingEndpoints {
    private TrackingEndpoints() {}

    /** POST /api/v1/tracking/locations {session, events}. */
    static Object locations(StubState state, StubCall call) {
        return locations(state, EnrollmentEndpoints.device(state, call), call.body());
    }

    /** A location batch of this device, also as a custody run's ingest carries it. */
    static Map<String, Object> locations(StubState state, DeviceCredential device, Map<String, Object> body) {
        Map<String, Object> session = StubCall.child(body, "session");
        List<Object> events = StubCall.list(body, "events");
        if (events.isEmpty()) throw new Refusal(400, "EVENTS_REQUIRED", "전송할 위치가 없습니다.");
        if (events.size() > 1000) throw new Refusal(413, "BATCH_TOO_LARGE", "한 번에 보낼 수 있는 위치는 1000개까지입니다.");
        Trip trip = sessionTrip(state, device, session);

        // Every event is checked before any is stored, so a refused batch changes nothing.
        List<LocationEvent> parsed = new ArrayList<>();
        for (Object item : events) {
            if (!(item instanceof Map)) throw StubCall.invalid("events");
            @SuppressWarnings("unchecked")
            Map<String, Object> event = (Map<String, Object>) item;
            for (String key : new String[] {"organization_id", "trip_id", "session_id"}) {
                if (event.containsKey(key) && !Objects.equals(event.get(key), session.get(key))) {
                    throw new Refusal(422, "EVENT_SCOPE_MISMATCH", "위치 기록이 이 운송 세션의 것이 아닙니다.");
                }
            }
            double latitude = StubCall.decimal(event, "latitude");
            double longitude = StubCall.decimal(event, "longitude");
            if (latitude < -90 || latitude > 90 || longitude < -180 || longitude > 180) throw StubCall.invalid("latitude");
            long sequence = StubCall.whole(event, "sequence");
            if (sequence < 0) throw StubCall.invalid("sequence");
            parsed.add(new LocationEvent(StubCall.text(event, "event_id"), sequence,
                StubCall.whole(event, "recorded_at_epoch_ms"), latitude, longitude,
                StubState.locationFingerprint(event)));
        }
        state.organization(trip.organizationId).trips.putIfAbsent(trip.tripId, trip);
        List<Object> accepted = new ArrayList<>();
        List<Object> duplicate = new ArrayList<>();
        for (LocationEvent event : parsed) {
            if (trip.events.containsKey(event.eventId)) {
                duplicate.add(event.eventId);
                continue;
            }
            trip.events.put(event.eventId, event);
            accepted.add(event.eventId);
            if (trip.latest == null || event.sequence > trip.latest.sequence) trip.latest = event;
        }
        List<Object> alerts = new ArrayList<>();
        if ("ARRIVED".equals(trip.status()) && !trip.arrivalAlerted) {
            trip.arrivalAlerted = true;
            alerts.add(Json.object(
                "id", "arrival:" + trip.tripId + ":" + trip.sessionId,
                "type", "ARRIVAL",
                "title", "도착지 반경 진입",
                "message", trip.destination.label + " 반경 " + Math.round(trip.destination.radiusMeters)
                    + "m 안에 들어왔습니다. 거점 QR로 도착을 확인해 주세요."));
        }
        Map<String, Object> answer = tripAnswer(state, trip);
        answer.put("accepted_event_ids", accepted);
        answer.put("duplicate_event_ids", duplicate);
        answer.put("new_alerts", alerts);
        return answer;
    }

    /**
     * The trip a SESSION object names: the one stored for its trip id, or a new one (not yet stored) made
     * from it. A stored trip with another session, device, start time or destination is a conflict.
     */
    private static Trip sessionTrip(StubState state, DeviceCredential device, Map<String, Object> session) {
        String organizationId = StubCall.text(session, "organization_id");
        String tripId = StubCall.text(session, "trip_id");
        String sessionId = StubCall.text(session, "session_id");
        String deviceId = StubCall.text(session, "device_id");
        if (!organizationId.equals(device.organizationId) || !deviceId.equals(device.deviceId)) {
            throw new Refusal(403, "SCOPE_MISMATCH", "운송 세션의 조직·단말이 인증 정보와 다릅니다.");
        }
        long startedAt = StubCall.whole(session, "started_at_epoch_ms");
        Destination destination = Destination.read(StubCall.child(session, "destination"));
        Map<String, Object> cargo = StubCall.child(session, "cargo");
        StubCall.text(cargo, "description");
        Trip trip = state.organization(organizationId).trips.get(tripId);
        if (trip == null) {
            return new Trip(organizationId, tripId, sessionId, deviceId, startedAt, destination, cargo);
        }
        if (!trip.sessionId.equals(sessionId) || !trip.deviceId.equals(deviceId)) {
            throw new Refusal(409, "TRIP_SESSION_CONFLICT", "이 운송은 다른 세션 또는 단말에서 진행 중입니다.");
        }
        if (trip.startedAt != startedAt || !trip.destination.sameAs(destination)) {
            throw new Refusal(409, "TRIP_DESTINATION_CONFLICT", "이 운송 세션의 시작 시각 또는 도착지가 처음 보낸 값과 다릅니다.");
        }
        return trip;
    }

    /**
     * POST /api/v1/tracking/reconcile {session, queued_events, expired_receipts, pending_verification_id,
     * pending_completion}: after a restart, what the stand-in holds of each event the app still keeps, its
     * arrival proof and completion, and whether tracking may resume (TrackingReconciliationJson's rules).
     */
    static Object reconcile(StubState state, StubCall call) {
        return reconcile(state, EnrollmentEndpoints.device(state, call), call.body());
    }

    /** The reconciliation of this device's trip, also as a custody run's reconcile carries it. */
    static Map<String, Object> reconcile(StubState state, DeviceCredential device, Map<String, Object> body) {
        Trip trip = sessionTrip(state, device, StubCall.child(body, "session"));
        Organization organization = state.organization(trip.organizationId);
        List<Object> queued = StubCall.list(body, "queued_events");
        List<Object> expired = StubCall.list(body, "expired_receipts");
        if (queued.size() + expired.size() > 50) {
            throw new Refusal(400, "BATCH_TOO_LARGE", "한 번에 대사할 수 있는 위치는 50개까지입니다.");
        }
        long now = state.now();
        List<Object> statuses = new ArrayList<>();
        boolean eventsResumable = true;
        for (Object item : queued) {
            if (!(item instanceof Map)) throw StubCall.invalid("queued_events");
            @SuppressWarnings("unchecked")
            Map<String, Object> event = (Map<String, Object>) item;
            String eventId = StubCall.text(event, "event_id");
            long sequence = StubCall.whole(event, "sequence");
            String fingerprint = StubState.locationFingerprint(event);
            LocationEvent held = trip.events.get(eventId);
            String status;
            if (held != null) {
                status = held.sequence != sequence ? "SEQUENCE_CONFLICT"
                    : held.fingerprint == null || fingerprint == null ? "UNVERIFIABLE"
                    : held.fingerprint.equals(fingerprint) ? "ACCEPTED" : "PAYLOAD_CONFLICT";
            } else if (trip.delivered()) {
                // Recorded before the completion but never sent: it is replayed as the trip's history.
                status = StubCall.whole(event, "recorded_at_epoch_ms") <= trip.deliveredAt
                    ? "HISTORICAL_REPLAY_REQUIRED" : "AFTER_COMPLETION";
            } else {
                status = sequenceTaken(trip, sequence) ? "SEQUENCE_CONFLICT" : "REPLAY_REQUIRED";
            }
            eventsResumable &= status.equals("ACCEPTED") || status.equals("REPLAY_REQUIRED");
            statuses.add(Json.object("event_id", eventId, "sequence", sequence, "status", status,
                "payload_fingerprint", fingerprint));
        }
        for (Object item : expired) {
            if (!(item instanceof Map)) throw StubCall.invalid("expired_receipts");
            @SuppressWarnings("unchecked")
            Map<String, Object> receipt = (Map<String, Object>) item;
            String eventId = StubCall.text(receipt, "event_id");
            long sequence = StubCall.whole(receipt, "sequence");
            String fingerprint = StubCall.optionalText(receipt, "payload_fingerprint");
            LocationEvent held = trip.events.get(eventId);
            String status;
            if (held == null) {
                status = trip.delivered() ? "AFTER_COMPLETION" : "RAW_EXPIRED";
            } else if (held.sequence != sequence) {
                status = "SEQUENCE_CONFLICT";
            } else if (fingerprint == null || held.fingerprint == null) {
                status = "UNVERIFIABLE";
            } else {
                status = held.fingerprint.equals(fingerprint) ? "ACCEPTED" : "PAYLOAD_CONFLICT";
            }
            eventsResumable &= status.equals("ACCEPTED");
            statuses.add(Json.object("event_id", eventId, "sequence", sequence, "status", status,
                "payload_fingerprint", fingerprint));
        }

        String verificationId = StubCall.optionalText(body, "pending_verification_id");
        String verificationStatus = "NOT_REQUESTED";
        Proof proof = null;
        if (verificationId != null) {
            Proof verified = organization.verifications.get(verificationId);
            if (verified == null) {
                verificationStatus = "NOT_FOUND";
            } else if (verified.tripId.equals(trip.tripId) && verified.sessionId.equals(trip.sessionId)) {
                verificationStatus = "MATCHED";
                proof = verified;
            } else {
                verificationStatus = "DIFFERENT";
            }
        }
        String completionStatus = "NOT_REQUESTED";
        if (!StubCall.isNull(body, "pending_completion")) {
            Map<String, Object> completion = StubCall.child(body, "pending_completion");
            String completionId = StubCall.text(completion, "completion_id");
            String proofId = StubCall.text(completion, "arrival_proof_id");
            completionStatus = !trip.delivered() ? "NOT_COMPLETED"
                : trip.completionId.equals(completionId) && trip.completionProofId.equals(proofId) ? "MATCHED"
                : "CONFLICT";
        }
        if (trip.delivered()) {
            proof = trip.proofs.get(trip.completionProofId);
        } else if (proof == null) {
            for (Proof candidate : trip.proofs.values()) {
                if (proof == null || candidate.verifiedAt >= proof.verifiedAt) proof = candidate;
            }
        }
        String proofStatus = proof == null ? "NONE" : trip.delivered() ? "COMPLETED"
            : now >= proof.expiresAt() ? "EXPIRED" : "VALID";

        String blockReason = trip.delivered() ? "이미 배송 완료된 운송입니다."
            : !eventsResumable ? "서버 기록과 맞지 않는 위치가 있습니다. 원본을 보존하고 관리자에게 문의해 주세요."
            : !verificationStatus.equals("NOT_REQUESTED") && !verificationStatus.equals("MATCHED")
                ? "진행 중이던 거점 QR 확인을 서버에서 찾지 못했습니다. 다시 스캔해 주세요."
            : !completionStatus.equals("NOT_REQUESTED") ? "진행 중이던 배송 완료 요청을 먼저 정리해야 합니다."
            : null;

        Map<String, Object> answer = tripAnswer(state, trip);
        answer.put("schema_version", "tracking.reconciliation.v1");
        answer.put("queued_events", statuses);
        answer.put("proof", proof == null ? null : Json.object(
            "schema_version", "station.arrival-recovery-proof.v1",
            "device_id", proof.deviceId,
            "destination_fingerprint", trip.destination.fingerprint(),
            "proof_id", proof.proofId,
            "verification_id", proof.verificationId,
            "organization_id", trip.organizationId,
            "trip_id", proof.tripId,
            "session_id", proof.sessionId,
            "station_id", proof.stationId,
            "verified_at_epoch_ms", proof.verifiedAt,
            "expires_at_epoch_ms", proof.expiresAt()));
        answer.put("proof_status", proofStatus);
        answer.put("pending_verification_status", verificationStatus);
        answer.put("pending_completion_status", completionStatus);
        answer.put("resume_allowed", blockReason == null);
        answer.put("resume_block_reason", blockReason);
        return answer;
    }

    private static boolean sequenceTaken(Trip trip, long sequence) {
        for (LocationEvent event : trip.events.values()) {
            if (event.sequence == sequence) return true;
        }
        return false;
    }

    /**
     * POST /api/v1/tracking/complete {organization_id, trip_id, session_id, device_id, completion_id,
     * arrival_proof_id, completed_at_epoch_ms}.
     */
    static Object complete(StubState state, StubCall call) {
        DeviceCredential device = EnrollmentEndpoints.device(state, call);
        Map<String, Object> body = call.body();
        String organizationId = StubCall.text(body, "organization_id");
        String tripId = StubCall.text(body, "trip_id");
        String sessionId = StubCall.text(body, "session_id");
        String deviceId = StubCall.text(body, "device_id");
        String completionId = StubCall.text(body, "completion_id");
        String proofId = StubCall.text(body, "arrival_proof_id");
        if (StubCall.whole(body, "completed_at_epoch_ms") <= 0) throw StubCall.invalid("completed_at_epoch_ms");
        if (!organizationId.equals(device.organizationId) || !deviceId.equals(device.deviceId)) {
            throw new Refusal(403, "SCOPE_MISMATCH", "완료 요청의 조직·단말이 인증 정보와 다릅니다.");
        }
        Trip trip = state.organization(organizationId).trips.get(tripId);
        if (trip == null || !trip.sessionId.equals(sessionId)) {
            throw new Refusal(404, "TRIP_NOT_FOUND", "서버에서 현재 운송 세션을 찾지 못했습니다.");
        }
        if (!trip.deviceId.equals(deviceId)) {
            throw new Refusal(403, "TRIP_DEVICE_MISMATCH", "이 운송은 다른 단말에 배정되어 있습니다.");
        }
        if (trip.delivered()) {
            // The same completion sent again gets the same delivered trip; another one is a conflict.
            if (trip.completionId.equals(completionId) && trip.completionProofId.equals(proofId)) {
                return tripAnswer(state, trip);
            }
            throw new Refusal(409, "TRIP_ALREADY_COMPLETED", "이 운송은 다른 완료 요청으로 이미 완료되었습니다.");
        }
        Proof proof = trip.proofs.get(proofId);
        if (proof == null || !proof.sessionId.equals(sessionId)) {
            throw new Refusal(409, "STATION_PROOF_REQUIRED", "거점 QR 도착 확인이 필요합니다.");
        }
        long now = state.now();
        if (now >= proof.expiresAt()) {
            throw new Refusal(409, "STATION_PROOF_EXPIRED", "도착 확인 후 30분이 지났습니다.");
        }
        trip.completionId = completionId;
        trip.completionProofId = proofId;
        trip.deliveredAt = now;
        return tripAnswer(state, trip);
    }

    /** GET /api/v1/tracking/route?organization_id=&trip_id=&session_id=&device_id= */
    static Object route(StubState state, StubCall call) {
        DeviceCredential device = EnrollmentEndpoints.device(state, call);
        if (!device.organizationId.equals(call.queryText("organization_id"))
            || !device.deviceId.equals(call.queryText("device_id"))) {
            throw new Refusal(403, "SCOPE_MISMATCH", "경로 요청의 조직·단말이 인증 정보와 다릅니다.");
        }
        Trip trip = state.organization(device.organizationId).trips.get(call.queryText("trip_id"));
        if (trip == null || !trip.sessionId.equals(call.queryText("session_id")) || !trip.deviceId.equals(device.deviceId)) {
            throw new Refusal(404, "TRIP_NOT_FOUND", "서버에서 현재 운송 세션을 찾지 못했습니다.");
        }
        if (trip.latest == null) {
            throw new Refusal(409, "LOCATION_REQUIRED", "첫 GPS 서버 동기화를 기다리는 중입니다.");
        }
        return Json.object(
            "schema_version", "routing.trip-route.v1",
            "organization_id", trip.organizationId,
            "trip_id", trip.tripId,
            "session_id", trip.sessionId,
            "route", straightRoute(state.now(), trip));
    }

    /**
     * The stand-in has no road network: its route is the straight line from the last location to the
     * destination at 40 km/h, said so in its labels, in the ROUTE shape the app's parser checks.
     */
    private static Map<String, Object> straightRoute(long now, Trip trip) {
        double fromLat = trip.latest.latitude;
        double fromLon = trip.latest.longitude;
        double toLat = trip.destination.latitude;
        double toLon = trip.destination.longitude;
        double distance = Math.round(StubState.distanceMeters(fromLat, fromLon, toLat, toLon) * 10) / 10.0;
        if (distance == 0 && (fromLat != toLat || fromLon != toLon)) distance = 0.1;
        double duration = distance == 0 ? 0 : Math.max(1, Math.ceil(distance / (40_000.0 / 3600.0)));
        int points = distance == 0 ? 2 : 11;
        List<Object> coordinates = new ArrayList<>();
        for (int i = 0; i < points; i++) {
            double t = distance == 0 ? 0 : i / (double) (points - 1);
            coordinates.add(Json.object(
                "longitude", i == points - 1 && distance > 0 ? toLon : fromLon + (toLon - fromLon) * t,
                "latitude", i == points - 1 && distance > 0 ? toLat : fromLat + (toLat - fromLat) * t));
        }
        boolean arrived = "ARRIVED".equals(trip.status()) || trip.delivered();
        return Json.object(
            "schema_version", "routing.route.v1",
            "provider", arrived ? "arrival" : "osrm",
            "provider_label", arrived ? "도착지 반경 안" : "직선 경로 (시험용 대체 서버)",
            "traffic_model", "none",
            "traffic_label", "교통 정보 없음",
            "origin", Json.object("longitude", fromLon, "latitude", fromLat),
            "destination", Json.object("longitude", toLon, "latitude", toLat),
            "distance_m", distance,
            "duration_s", duration,
            "eta_epoch_ms", now + (long) (duration * 1000),
            "fetched_at_epoch_ms", now,
            "expires_at_epoch_ms", now + 5 * 60_000L,
            "coordinates", coordinates,
            "traffic_segments", List.of(Json.object(
                "level", "unknown",
                "speed_kph", null,
                "coordinates", coordinates)),
            "cache_hit", false);
    }

    /** The trip part of a tracking answer (TRACKRESP), with the server time. */
    static Map<String, Object> tripAnswer(StubState state, Trip trip) {
        Map<String, Object> tripJson = Json.object(
            "organization_id", trip.organizationId,
            "trip_id", trip.tripId,
            "session_id", trip.sessionId,
            "device_id", trip.deviceId,
            "started_at_epoch_ms", trip.startedAt,
            "destination", trip.destination.json(),
            "cargo", trip.cargo,
            "destination_fingerprint", trip.destination.fingerprint(),
            "status", trip.status(),
            "last_sequence", trip.lastSequence(),
            "distance_to_destination_m", trip.distanceToDestination());
        if (trip.delivered()) {
            tripJson.put("delivered_at_epoch_ms", trip.deliveredAt);
            tripJson.put("completion_id", trip.completionId);
            Proof proof = trip.proofs.get(trip.completionProofId);
            tripJson.put("station_arrival_proof", Json.object(
                "proof_id", proof.proofId,
                "station_id", proof.stationId,
                "destination_fingerprint", trip.destination.fingerprint()));
        }
        return Json.object(
            "server_time_epoch_ms", state.now(),
            "trip", tripJson,
            "trip_status", trip.status());
    }
}
