// Stand-in (stubs/): station calls on the tracking-server stand-in, as StationApiClient sends them: register a
// terminal with an operator's station enrollment token, issue a QR token (issue, expiry and refresh times),
// verify a scanned token against the issued token and the carrier's trip, and list an organization's stations.
package com.dorvonor.carrier.stub;

import com.dorvonor.carrier.stub.StubCall.Refusal;
import com.dorvonor.carrier.stub.StubState.DeviceCredential;
import com.dorvonor.carrier.stub.StubState.Destination;
import com.dorvonor.carrier.stub.StubState.IssuedQr;
import com.dorvonor.carrier.stub.StubState.Organization;
import com.dorvonor.carrier.stub.StubState.Proof;
import com.dorvonor.carrier.stub.StubState.Station;
import com.dorvonor.carrier.stub.StubState.StationCredential;
import com.dorvonor.carrier.stub.StubState.Terminal;
import com.dorvonor.carrier.stub.StubState.Trip;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class StationEndpoints {
    private StationEndpoints() {}

    /** POST /api/v1/stations/register (Bearer station enrollment token). */
    static Object register(StubState state, StubCall call) {
        String enrollmentToken = call.bearer();
        Organization organization = null;
        for (Organization candidate : state.organizations.values()) {
            Long expiresAt = candidate.stationEnrollmentTokens.get(enrollmentToken);
            if (expiresAt != null && state.now() < expiresAt) organization = candidate;
        }
        if (organization == null) {
            throw new Refusal(401, "INVALID_ENROLLMENT_TOKEN", "거점 등록 코드가 올바르지 않거나 만료되었습니다.");
        }
        Map<String, Object> body = call.body();
        String terminalId = StubCall.text(body, "terminal_id");
        String terminalLabel = StubCall.optionalText(body, "terminal_label");
        String stationId = StubCall.text(body, "station_id");
        Destination destination = StubCall.isNull(body, "destination") ? null
            : Destination.read(StubCall.child(body, "destination"));
        Station station = organization.stations.get(stationId);
        if (destination == null && station == null) {
            throw new Refusal(422, "STATION_DESTINATION_REQUIRED", "처음 등록하는 거점은 도착지 정보가 필요합니다.");
        }
        long now = state.now();
        if (station == null) {
            station = new Station(stationId, destination, now);
            organization.stations.put(stationId, station);
        } else if (destination != null && !station.destination.sameAs(destination)) {
            station.destination = destination;
            station.updatedAt = now;
        }
        Terminal terminal = organization.terminals.computeIfAbsent(terminalId, Terminal::new);
        if (terminal.credential != null) state.stationCredentials.remove(terminal.credential);
        terminal.label = terminalLabel;
        terminal.stationId = stationId;
        terminal.credential = state.secret("stn1.");
        state.stationCredentials.put(terminal.credential, new StationCredential(organization.id, terminalId));
        return Json.object(
            "station", Json.object(
                "terminal_id", terminalId,
                "terminal_label", terminalLabel,
                "station_id", stationId,
                "destination", station.destination.json()),
            "station_credential", terminal.credential,
            "organization_id", organization.id);
    }

    /** POST /api/v1/stations/qr-token (Bearer station credential) {}. */
    static Object issueQr(StubState state, StubCall call) {
        StationCredential credential = state.stationCredentials.get(call.bearer());
        if (credential == null) {
            throw new Refusal(401, "INVALID_STATION_CREDENTIAL", "등록되지 않은 거점 단말입니다. 다시 등록해 주세요.");
        }
        Organization organization = state.organization(credential.organizationId);
        Terminal terminal = organization.terminals.get(credential.terminalId);
        Station station = organization.stations.get(terminal.stationId);
        long now = state.now();
        String token = state.secret("sqr1.");
        IssuedQr qr = new IssuedQr(station.stationId, terminal.terminalId, now, now + state.qrLifetimeMs);
        organization.qrTokens.put(token, qr);
        Map<String, Object> stationJson = Json.object(
            "station_id", station.stationId,
            "terminal_id", terminal.terminalId,
            "destination", station.destination.json());
        return Json.object(
            "token", token,
            "station", stationJson,
            "issued_at_epoch_ms", qr.issuedAt,
            "expires_at_epoch_ms", qr.expiresAt,
            "refresh_after_epoch_ms", Math.min(qr.expiresAt, now + state.qrRefreshAfterMs),
            "server_time_epoch_ms", now);
    }

    /** POST /api/v1/stations/verify {token, verification_id, organization_id, trip_id, session_id, device_id}. */
    static Object verify(StubState state, StubCall call) {
        DeviceCredential device = EnrollmentEndpoints.device(state, call);
        Map<String, Object> body = call.body();
        String token = StubCall.text(body, "token");
        String verificationId = StubCall.text(body, "verification_id");
        String organizationId = StubCall.text(body, "organization_id");
        String tripId = StubCall.text(body, "trip_id");
        String sessionId = StubCall.text(body, "session_id");
        String deviceId = StubCall.text(body, "device_id");
        if (!organizationId.equals(device.organizationId) || !deviceId.equals(device.deviceId)) {
            throw new Refusal(403, "SCOPE_MISMATCH", "요청의 조직·단말이 인증 정보와 다릅니다.");
        }
        Organization organization = state.organization(organizationId);
        String tokenHash = StubState.sha256Hex(token);
        Proof earlier = organization.verifications.get(verificationId);
        if (earlier != null) {
            // The same verification sent again (a retry after a lost answer) gets the same proof.
            if (earlier.tokenHash.equals(tokenHash) && earlier.tripId.equals(tripId)
                && earlier.sessionId.equals(sessionId) && earlier.deviceId.equals(deviceId)) {
                return verificationAnswer(organization, earlier);
            }
            throw new Refusal(409, "VERIFICATION_CONFLICT", "같은 확인 번호로 다른 도착 확인이 이미 처리되었습니다.");
        }
        IssuedQr qr = organization.qrTokens.get(token);
        if (qr == null) {
            throw new Refusal(400, "INVALID_QR_TOKEN", "거점에서 발급한 QR이 아닙니다. 거점 화면의 QR을 다시 스캔해 주세요.");
        }
        long now = state.now();
        if (now >= qr.expiresAt) {
            throw new Refusal(410, "QR_EXPIRED", "QR 유효 시간이 지났습니다. 거점 화면의 새 QR을 스캔해 주세요.");
        }
        Trip trip = organization.trips.get(tripId);
        if (trip == null || !trip.sessionId.equals(sessionId)) {
            throw new Refusal(404, "TRIP_NOT_FOUND", "서버에서 현재 운송 세션을 찾지 못했습니다. 위치 전송 후 다시 스캔해 주세요.");
        }
        if (!trip.deviceId.equals(deviceId)) {
            throw new Refusal(403, "TRIP_DEVICE_MISMATCH", "이 운송은 다른 단말에 배정되어 있습니다.");
        }
        if (trip.delivered()) {
            throw new Refusal(409, "TRIP_ALREADY_COMPLETED", "이미 배송 완료된 운송입니다.");
        }
        Station station = organization.stations.get(qr.stationId);
        double apart = station.destination.metersTo(trip.destination.latitude, trip.destination.longitude);
        if (apart > Math.max(station.destination.radiusMeters, trip.destination.radiusMeters)) {
            throw new Refusal(400, "INVALID_QR_TOKEN", "스캔한 거점이 이 운송의 도착지가 아닙니다.");
        }
        Proof proof = new Proof("proof-" + UUID.randomUUID(), verificationId, tokenHash, tripId, sessionId,
            deviceId, station.stationId, station.destination, now);
        organization.verifications.put(verificationId, proof);
        trip.proofs.put(proof.proofId, proof);
        if (organization.loseNextVerificationAnswer) {
            organization.loseNextVerificationAnswer = false;
            throw new Refusal(504, "ANSWER_LOST", "응답을 받지 못했습니다.");
        }
        return verificationAnswer(organization, proof);
    }

    private static Object verificationAnswer(Organization organization, Proof proof) {
        return Json.object(
            "verified", true,
            "proof", Json.object(
                "proof_id", proof.proofId,
                "verification_id", proof.verificationId,
                "organization_id", organization.id,
                "trip_id", proof.tripId,
                "session_id", proof.sessionId,
                "device_id", proof.deviceId,
                "station_id", proof.stationId,
                "destination", proof.stationDestination.json(),
                "destination_fingerprint", proof.stationDestination.fingerprint(),
                "verified_at_epoch_ms", proof.verifiedAt,
                "expires_at_epoch_ms", proof.expiresAt()));
    }

    /** GET /api/v1/stations/destinations?organization_id= */
    static Object destinations(StubState state, StubCall call) {
        DeviceCredential device = EnrollmentEndpoints.device(state, call);
        if (!device.organizationId.equals(call.queryText("organization_id"))) {
            throw new Refusal(403, "ORGANIZATION_MISMATCH", "다른 조직의 거점 목록은 조회할 수 없습니다.");
        }
        List<Object> destinations = new ArrayList<>();
        for (Station station : state.organization(device.organizationId).stations.values()) {
            destinations.add(Json.object(
                "station_id", station.stationId,
                "kind", "station",
                "label", station.destination.label,
                "latitude", station.destination.latitude,
                "longitude", station.destination.longitude,
                "radius_m", station.destination.radiusMeters,
                "destination_fingerprint", station.destination.fingerprint(),
                "updated_at_epoch_ms", station.updatedAt));
        }
        return Json.object("schema_version", "station.destinations.v1", "destinations", destinations);
    }

    // --- operator ---

    static String issueEnrollmentToken(StubState state, String organizationId) {
        String token = state.secret("ste1.");
        state.organization(organizationId).stationEnrollmentTokens.put(token,
            state.now() + state.stationEnrollmentTokenLifetimeMs);
        return token;
    }
}
