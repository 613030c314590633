// Stand-in (stubs/): device enrollment on the tracking-server stand-in (POST /api/v1/devices/enrollment-requests
// and .../status, as DeviceEnrollmentApiClient sends them), the device check that the tracking, station and
// mobile calls share, and the operator's approval (TrackingStub.approveEnrollment or the operator HTTP call).
package com.dorvonor.carrier.stub;

import com.dorvonor.carrier.stub.StubCall.Refusal;
import com.dorvonor.carrier.stub.StubState.DeviceCredential;
import com.dorvonor.carrier.stub.StubState.Enrollment;
import java.util.Map;
import java.util.UUID;

final class EnrollmentEndpoints {
    private EnrollmentEndpoints() {}

    /** POST /api/v1/devices/enrollment-requests {device_id, device_label, claim_secret, app_version}. */
    static Object request(StubState state, StubCall call) {
        Map<String, Object> body = call.body();
        String deviceId = StubCall.text(body, "device_id");
        String label = StubCall.optionalText(body, "device_label");
        String claimSecret = StubCall.text(body, "claim_secret");
        if (!claimSecret.matches("[A-Za-z0-9_-]{43}")) throw StubCall.invalid("claim_secret");
        String appVersion = StubCall.optionalText(body, "app_version");
        String claimHash = StubState.sha256Hex(claimSecret);
        long now = state.now();
        for (Enrollment existing : state.enrollments.values()) {
            if (!existing.deviceId.equals(deviceId) || !"PENDING".equals(existing.statusAt(now))) continue;
            // The same claim asking again gets its own request back; another claim for a device that
            // already waits is refused until an operator rejects the waiting request.
            if (existing.claimSecretHash.equals(claimHash)) return requestAnswer(existing);
            throw new Refusal(409, "INVALID_ENROLLMENT_CLAIM",
                "이 휴대폰의 다른 승인 요청이 이미 대기 중입니다.");
        }
        Enrollment enrollment = new Enrollment("enr-" + UUID.randomUUID(), deviceId,
            label == null ? deviceId : label, claimHash, appVersion, now, now + state.enrollmentLifetimeMs);
        state.enrollments.put(enrollment.requestId, enrollment);
        return requestAnswer(enrollment);
    }

    private static Object requestAnswer(Enrollment enrollment) {
        return Json.object("request_id", enrollment.requestId, "expires_at_epoch_ms", enrollment.expiresAt);
    }

    /** POST /api/v1/devices/enrollment-requests/status {request_id, device_id, claim_secret}. */
    static Object status(StubState state, StubCall call) {
        Map<String, Object> body = call.body();
        String requestId = StubCall.text(body, "request_id");
        String deviceId = StubCall.text(body, "device_id");
        String claimSecret = StubCall.text(body, "claim_secret");
        Enrollment enrollment = state.enrollments.get(requestId);
        if (enrollment == null) {
            throw new Refusal(404, "ENROLLMENT_NOT_FOUND", "승인 요청을 찾을 수 없습니다. 다시 요청해 주세요.");
        }
        if (!enrollment.deviceId.equals(deviceId) || !enrollment.claimSecretHash.equals(StubState.sha256Hex(claimSecret))) {
            throw new Refusal(403, "INVALID_ENROLLMENT_CLAIM", "승인 요청의 휴대폰 확인 값이 일치하지 않습니다.");
        }
        String status = enrollment.statusAt(state.now());
        Map<String, Object> answer = Json.object("request_id", enrollment.requestId, "status", status);
        if ("APPROVED".equals(status)) {
            answer.put("device_credential", enrollment.credential);
            answer.put("organization_id", enrollment.organizationId);
        }
        return answer;
    }

    // --- operator ---

    static String approve(StubState state, String requestId, String organizationId) {
        Enrollment enrollment = state.enrollments.get(requestId);
        if (enrollment == null) throw new IllegalArgumentException("unknown enrollment request " + requestId);
        if (!"PENDING".equals(enrollment.statusAt(state.now()))) {
            throw new IllegalStateException("enrollment request " + requestId + " is " + enrollment.statusAt(state.now()));
        }
        enrollment.status = "APPROVED";
        enrollment.organizationId = organizationId;
        enrollment.credential = issueDeviceCredential(state, organizationId, enrollment.deviceId);
        return enrollment.credential;
    }

    static void reject(StubState state, String requestId) {
        Enrollment enrollment = state.enrollments.get(requestId);
        if (enrollment == null) throw new IllegalArgumentException("unknown enrollment request " + requestId);
        if (!"PENDING".equals(enrollment.statusAt(state.now()))) {
            throw new IllegalStateException("enrollment request " + requestId + " is " + enrollment.statusAt(state.now()));
        }
        enrollment.status = "REJECTED";
    }

    static String issueDeviceCredential(StubState state, String organizationId, String deviceId) {
        state.organization(organizationId);
        String credential = state.secret("dev1.");
        state.deviceCredentials.put(credential, new DeviceCredential(organizationId, deviceId));
        return credential;
    }

    /**
     * The device a tracking, station or mobile call comes from: its Bearer credential, which must belong to
     * the X-GPS-Device-ID and X-GPS-Organization-ID headers the app sends.
     */
    static DeviceCredential device(StubState state, StubCall call) {
        DeviceCredential credential = state.deviceCredentials.get(call.bearer());
        if (credential == null) {
            throw new Refusal(401, "INVALID_DEVICE_CREDENTIAL", "승인되지 않은 단말 인증 정보입니다.");
        }
        if (!credential.deviceId.equals(call.header("X-GPS-Device-ID"))) {
            throw new Refusal(403, "DEVICE_MISMATCH", "인증 정보가 이 단말의 것이 아닙니다.");
        }
        if (!credential.organizationId.equals(call.header("X-GPS-Organization-ID"))) {
            throw new Refusal(403, "ORGANIZATION_MISMATCH", "이 단말은 요청한 조직에 등록되지 않았습니다.");
        }
        return credential;
    }
}
