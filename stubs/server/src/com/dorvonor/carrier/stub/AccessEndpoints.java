// Stand-in (stubs/): mobile access calls on the tracking-server stand-in, as MobileCustodyApi sends them: the
// organization's authority (GET /api/v1/mobile/access/context), an actor's access request with its own actor
// token (POST /api/v1/mobile/access/request) and its profile (GET /api/v1/mobile/access/me), PENDING until an
// operator approves it (TrackingStub.approveActor or the operator HTTP call).
package com.dorvonor.carrier.stub;

import com.dorvonor.carrier.stub.StubCall.Refusal;
import com.dorvonor.carrier.stub.StubState.ActorRequest;
import com.dorvonor.carrier.stub.StubState.DeviceCredential;
import com.dorvonor.carrier.stub.StubState.Organization;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps access requests in memory in StubState, keyed by requestId and by the SHA-256 hash of the
 * actor token. A request stays PENDING until approve fills in its principal and session ids, and
 * approve can only be reached from a test or the operator call. Every answer in this stub carries
 * empty roles and grants and a fixed version of 1.
 */
final class AccessEndpoints {
    private AccessEndpoints() {}

    /** GET /api/v1/mobile/access/context (device credential, no actor token). */
    static Object context(StubState state, StubCall call) {
        DeviceCredential device = EnrollmentEndpoints.device(state, call);
        Organization organization = state.organization(device.organizationId);
        return Json.object(
            "schemaVersion", 1L,
            "organizationId", organization.id,
            "authorityId", organization.authorityId,
            "serverNowEpochMs", state.now());
    }

    /** POST /api/v1/mobile/access/request {expectedOrganizationId, expectedAuthorityId, requestId, displayName}. */
    static Object request(StubState state, StubCall call) {
        DeviceCredential device = EnrollmentEndpoints.device(state, call);
        String tokenHash = StubState.sha256Hex(actorToken(call));
        Organization organization = state.organization(device.organizationId);
        Map<String, Object> body = call.body();
        expectAuthority(organization, StubCall.text(body, "expectedOrganizationId"),
            StubCall.text(body, "expectedAuthorityId"));
        String requestId = StubCall.text(body, "requestId");
        String displayName = StubCall.text(body, "displayName").strip();
        if (requestId.length() > 128) throw StubCall.invalid("requestId");
        if (displayName.isEmpty() || displayName.length() > 200) throw StubCall.invalid("displayName");
        ActorRequest request = organization.actorRequests.get(requestId);
        String tokenOwner = organization.actorTokenHashes.get(tokenHash);
        if (request == null) {
            if (tokenOwner != null) {
                throw new Refusal(409, "ACTOR_TOKEN_IN_USE", "이 담당자 인증 값은 다른 요청에 쓰였습니다.");
            }
            request = new ActorRequest(requestId, device.deviceId, tokenHash, displayName,
                state.now() + state.actorRequestLifetimeMs);
            organization.actorRequests.put(requestId, request);
            organization.actorTokenHashes.put(tokenHash, requestId);
        } else if (!request.tokenHash.equals(tokenHash) || !request.deviceId.equals(device.deviceId)) {
            throw new Refusal(409, "ACTOR_REQUEST_CONFLICT", "같은 요청 번호가 다른 휴대폰·담당자에게 쓰였습니다.");
        } else if (!request.approved()) {
            request.claimedName = displayName;
        }
        return actor(state, organization, request);
    }

    /** GET /api/v1/mobile/access/me?expectedOrganizationId=&expectedAuthorityId= */
    static Object me(StubState state, StubCall call) {
        DeviceCredential device = EnrollmentEndpoints.device(state, call);
        String tokenHash = StubState.sha256Hex(actorToken(call));
        Organization organization = state.organization(device.organizationId);
        expectAuthority(organization, call.queryText("expectedOrganizationId"), call.queryText("expectedAuthorityId"));
        String requestId = organization.actorTokenHashes.get(tokenHash);
        ActorRequest request = requestId == null ? null : organization.actorRequests.get(requestId);
        if (request == null) {
            throw new Refusal(401, "ACTOR_NOT_FOUND", "담당자 요청을 찾을 수 없습니다. 다시 요청해 주세요.");
        }
        if (!request.deviceId.equals(device.deviceId)) {
            throw new Refusal(403, "ACTOR_DEVICE_MISMATCH", "다른 휴대폰에서 만든 담당자 요청입니다.");
        }
        return actor(state, organization, request);
    }

    private static String actorToken(StubCall call) {
        String token = call.header("X-GPS-Actor-Token");
        if (token == null) throw new Refusal(401, "ACTOR_TOKEN_REQUIRED", "담당자 인증 값이 필요합니다.");
        return token;
    }

    private static void expectAuthority(Organization organization, String organizationId, String authorityId) {
        if (!organization.id.equals(organizationId) || !organization.authorityId.equals(authorityId)) {
            throw new Refusal(409, "AUTHORITY_MISMATCH", "요청한 조직·원장이 이 서버와 다릅니다.");
        }
    }

    private static Object actor(StubState state, Organization organization, ActorRequest request) {
        long now = state.now();
        boolean approved = request.approved();
        if (!approved && now >= request.expiresAt) {
            throw new Refusal(410, "ACTOR_REQUEST_EXPIRED", "담당자 요청이 만료되었습니다. 다시 요청해 주세요.");
        }
        Map<String, Object> requestJson = Json.object(
            "deviceId", request.deviceId,
            "status", approved ? "APPROVED" : "PENDING",
            "requestId", request.requestId,
            "principalId", request.principalId,
            "actorSessionId", request.actorSessionId,
            "claimedName", request.claimedName,
            "expiresAtEpochMs", request.expiresAt);
        Object principal = null;
        Object session = null;
        if (approved) {
            principal = Json.object(
                "active", true,
                "principalId", request.principalId,
                "displayName", request.principalName,
                "version", 1L);
            session = Json.object(
                "active", now < request.sessionExpiresAt,
                "principalId", request.principalId,
                "deviceId", request.deviceId,
                "actorSessionId", request.actorSessionId,
                "version", 1L,
                "expiresAtEpochMs", request.sessionExpiresAt);
        }
        return Json.object(
            "schemaVersion", 1L,
            "organizationId", organization.id,
            "authorityId", organization.authorityId,
            "serverNowEpochMs", now,
            "request", requestJson,
            "principal", principal,
            "session", session,
            "roles", List.of(),
            "grants", List.of());
    }

    // --- operator ---

    static String approve(StubState state, String organizationId, String requestId) {
        Organization organization = state.existingOrganization(organizationId);
        ActorRequest request = organization == null ? null : organization.actorRequests.get(requestId);
        if (request == null) throw new IllegalArgumentException("unknown actor request " + requestId);
        if (!request.approved()) {
            // A repeated approval keeps the principal and session ids it already has and only
            // pushes the session expiry forward from the current stub time.
            request.principalId = UUID.randomUUID().toString();
            request.principalName = request.claimedName;
            request.actorSessionId = UUID.randomUUID().toString();
        }
        request.sessionExpiresAt = state.now() + state.actorSessionLifetimeMs;
        return request.principalId;
    }
}
