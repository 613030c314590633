// Stand-in (stubs/): the in-memory state of the tracking-server stand-in, kept per organization: devices and
// their enrollment requests, stations, terminals and issued QR tokens, trips with their location events, arrival
// proofs and completions, and mobile actor requests. Every answer is built from what the app sent before.
package com.dorvonor.carrier.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class StubState {
    static final long PROOF_LIFETIME_MS = 30 * 60 * 1000L;

    final String ownOrganizationId;
    final List<String> capabilities;
    long enrollmentLifetimeMs = 24 * 60 * 60 * 1000L;
    long stationEnrollmentTokenLifetimeMs = 24 * 60 * 60 * 1000L;
    long qrLifetimeMs = 120_000L;
    long qrRefreshAfterMs = 60_000L;
    long actorRequestLifetimeMs = 24 * 60 * 60 * 1000L;
    long actorSessionLifetimeMs = 12 * 60 * 60 * 1000L;
    private long clockOffsetMs;

    final Map<String, Enrollment> enrollments = new LinkedHashMap<>();
    final Map<String, DeviceCredential> deviceCredentials = new HashMap<>();
    final Map<String, StationCredential> stationCredentials = new HashMap<>();
    final Map<String, Organization> organizations = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();

    StubState(String ownOrganizationId, List<String> capabilities) {
        this.ownOrganizationId = ownOrganizationId;
        this.capabilities = List.copyOf(capabilities);
    }

    long now() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    void advanceClock(long millis) {
        clockOffsetMs += millis;
    }

    Organization organization(String id) {
        return organizations.computeIfAbsent(id, Organization::new);
    }

    Organization existingOrganization(String id) {
        return id == null ? null : organizations.get(id);
    }

    String secret(String prefix) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String sha256Hex(String text) {
        return sha256Hex(text.getBytes(StandardCharsets.UTF_8));
    }

    static String sha256Hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : sha256(bytes)) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    static byte[] sha256(String text) {
        return sha256(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- model ---

    static final class Enrollment {
        final String requestId;
        final String deviceId;
        final String deviceLabel;
        final String claimSecretHash;
        final String appVersion;
        final long createdAt;
        final long expiresAt;
        String status = "PENDING";
        String organizationId;
        String credential;

        Enrollment(String requestId, String deviceId, String deviceLabel, String claimSecretHash, String appVersion,
                   long createdAt, long expiresAt) {
            this.requestId = requestId;
            this.deviceId = deviceId;
            this.deviceLabel = deviceLabel;
            this.claimSecretHash = claimSecretHash;
            this.appVersion = appVersion;
            this.createdAt = createdAt;
            this.expiresAt = expiresAt;
        }

        String statusAt(long now) {
            return "PENDING".equals(status) && now >= expiresAt ? "EXPIRED" : status;
        }
    }

    static final class DeviceCredential {
        final String organizationId;
        final String deviceId;

        DeviceCredential(String organizationId, String deviceId) {
            this.organizationId = organizationId;
            this.deviceId = deviceId;
        }
    }

    static final class StationCredential {
        final String organizationId;
        final String terminalId;

        StationCredential(String organizationId, String terminalId) {
            this.organizationId = organizationId;
            this.terminalId = terminalId;
        }
    }

    static final class Destination {
        final String label;
        final double latitude;
        final double longitude;
        final double radiusMeters;

        Destination(String label, double latitude, double longitude, double radiusMeters) {
            this.label = label;
            this.latitude = latitude;
            this.longitude = longitude;
            this.radiusMeters = radiusMeters;
        }

        static Destination read(Map<String, Object> object) {
            Destination destination = new Destination(
                StubCall.text(object, "label"),
                StubCall.decimal(object, "latitude"),
                StubCall.decimal(object, "longitude"),
                StubCall.decimal(object, "radius_m"));
            if (destination.latitude < -90 || destination.latitude > 90) throw StubCall.invalid("latitude");
            if (destination.longitude < -180 || destination.longitude > 180) throw StubCall.invalid("longitude");
            if (!(destination.radiusMeters > 0)) throw StubCall.invalid("radius_m");
            return destination;
        }

        Map<String, Object> json() {
            return Json.object("label", label, "latitude", latitude, "longitude", longitude, "radius_m", radiusMeters);
        }

        /** 32 URL-safe characters derived from the label, coordinates and radius. */
        String fingerprint() {
            byte[] digest = sha256("station.destination.v1\n" + label + "\n" + latitude + "\n" + longitude
                + "\n" + radiusMeters);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(java.util.Arrays.copyOf(digest, 24));
        }

        boolean sameAs(Destination other) {
            return label.equals(other.label) && latitude == other.latitude && longitude == other.longitude
                && radiusMeters == other.radiusMeters;
        }

        double metersTo(double otherLatitude, double otherLongitude) {
            return distanceMeters(latitude, longitude, otherLatitude, otherLongitude);
        }
    }

    private static final String[] FINGERPRINT_FIELDS = {
        "schema_version", "event_id", "organization_id", "trip_id", "session_id", "sequence",
        "recorded_at_epoch_ms", "received_at_epoch_ms", "latitude", "longitude", "accuracy_m", "speed_mps",
        "bearing_deg", "altitude_m", "provider", "permission_quality", "is_mock"};

    /**
     * The fingerprint the app keeps for a location event (carrier.location.fingerprint.v1 and the 17 fields
     * in order: z: null, b:0/1, n: the double's 16 hex bits, s: base64url), or null when a field is missing.
     */
    static String locationFingerprint(Map<String, Object> event) {
        StringBuilder input = new StringBuilder("carrier.location.fingerprint.v1");
        for (String key : FINGERPRINT_FIELDS) {
            if (!event.containsKey(key)) return null;
            Object value = event.get(key);
            input.append('\n');
            if (value == Json.NULL) {
                input.append("z:");
            } else if (value instanceof Boolean) {
                input.append((Boolean) value ? "b:1" : "b:0");
            } else if (value instanceof Number) {
                double number = ((Number) value).doubleValue();
                if (number == 0.0) number = 0.0;
                input.append("n:").append(String.format("%016x", Double.doubleToLongBits(number)));
            } else if (value instanceof String) {
                input.append("s:").append(Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(((String) value).getBytes(StandardCharsets.UTF_8)));
            } else {
                return null;
            }
        }
        return sha256Hex(input.toString());
    }

    static double distanceMeters(double lat1, double lon1, double lat2, double lon2) {
        double earth = 6_371_008.8;
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLambda = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
            + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return 2 * earth * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static final class Organization {
        final String id;
        final String authorityId = UUID.randomUUID().toString();
        final Map<String, Long> stationEnrollmentTokens = new HashMap<>();
        final Map<String, Station> stations = new LinkedHashMap<>();
        final Map<String, Terminal> terminals = new LinkedHashMap<>();
        final Map<String, IssuedQr> qrTokens = new HashMap<>();
        final Map<String, Trip> trips = new LinkedHashMap<>();
        final Map<String, Proof> verifications = new HashMap<>();
        /** Set by a test: the next station verification is recorded but its answer never reaches the app. */
        boolean loseNextVerificationAnswer;
        final Map<String, ActorRequest> actorRequests = new LinkedHashMap<>();
        final Map<String, String> actorTokenHashes = new HashMap<>();
        final CustodyEndpoints.Ledger custody = new CustodyEndpoints.Ledger();

        Organization(String id) {
            this.id = id;
        }
    }

    static final class Station {
        final String stationId;
        Destination destination;
        long updatedAt;

        Station(String stationId, Destination destination, long updatedAt) {
            this.stationId = stationId;
            this.destination = destination;
            this.updatedAt = updatedAt;
        }
    }

    static final class Terminal {
        final String terminalId;
        String label;
        String stationId;
        String credential;

        Terminal(String terminalId) {
            this.terminalId = terminalId;
        }
    }

    static final class IssuedQr {
        final String stationId;
        final String terminalId;
        final long issuedAt;
        final long expiresAt;

        IssuedQr(String stationId, String terminalId, long issuedAt, long expiresAt) {
            this.stationId = stationId;
            this.terminalId = terminalId;
            this.issuedAt = issuedAt;
            this.expiresAt = expiresAt;
        }
    }

    static final class LocationEvent {
        final String eventId;
        final long sequence;
        final long recordedAt;
        final double latitude;
        final double longitude;
        /** The app's LocationFingerprint of the event as sent; null when a field it covers is missing. */
        final String fingerprint;

        LocationEvent(String eventId, long sequence, long recordedAt, double latitude, double longitude,
                      String fingerprint) {
            this.eventId = eventId;
            this.sequence = sequence;
            this.recordedAt = recordedAt;
            this.latitude = latitude;
            this.longitude = longitude;
            this.fingerprint = fingerprint;
        }
    }

    static final class Trip {
        final String organizationId;
        final String tripId;
        final String sessionId;
        final String deviceId;
        final long startedAt;
        final Destination destination;
        final Map<String, Object> cargo;
        final Map<String, LocationEvent> events = new LinkedHashMap<>();
        LocationEvent latest;
        boolean arrivalAlerted;
        final Map<String, Proof> proofs = new LinkedHashMap<>();
        long deliveredAt;
        String completionId;
        String completionProofId;

        Trip(String organizationId, String tripId, String sessionId, String deviceId, long startedAt,
             Destination destination, Map<String, Object> cargo) {
            this.organizationId = organizationId;
            this.tripId = tripId;
            this.sessionId = sessionId;
            this.deviceId = deviceId;
            this.startedAt = startedAt;
            this.destination = destination;
            this.cargo = cargo;
        }

        boolean delivered() {
            return completionId != null;
        }

        Double distanceToDestination() {
            if (latest == null) return null;
            return Math.round(destination.metersTo(latest.latitude, latest.longitude) * 10) / 10.0;
        }

        String status() {
            if (delivered()) return "DELIVERED";
            Double distance = distanceToDestination();
            return distance != null && distance <= destination.radiusMeters ? "ARRIVED" : "IN_TRANSIT";
        }

        long lastSequence() {
            long last = 0;
            for (LocationEvent event : events.values()) last = Math.max(last, event.sequence);
            return last;
        }
    }

    static final class Proof {
        final String proofId;
        final String verificationId;
        final String tokenHash;
        final String tripId;
        final String sessionId;
        final String deviceId;
        final String stationId;
        final Destination stationDestination;
        final long verifiedAt;

        Proof(String proofId, String verificationId, String tokenHash, String tripId, String sessionId,
              String deviceId, String stationId, Destination stationDestination, long verifiedAt) {
            this.proofId = proofId;
            this.verificationId = verificationId;
            this.tokenHash = tokenHash;
            this.tripId = tripId;
            this.sessionId = sessionId;
            this.deviceId = deviceId;
            this.stationId = stationId;
            this.stationDestination = stationDestination;
            this.verifiedAt = verifiedAt;
        }

        long expiresAt() {
            return verifiedAt + PROOF_LIFETIME_MS;
        }
    }

    static final class ActorRequest {
        final String requestId;
        final String deviceId;
        final String tokenHash;
        final long expiresAt;
        String claimedName;
        String principalId;
        String principalName;
        String actorSessionId;
        long sessionExpiresAt;

        ActorRequest(String requestId, String deviceId, String tokenHash, String claimedName, long expiresAt) {
            this.requestId = requestId;
            this.deviceId = deviceId;
            this.tokenHash = tokenHash;
            this.claimedName = claimedName;
            this.expiresAt = expiresAt;
        }

        boolean approved() {
            return principalId != null;
        }
    }

    List<Enrollment> pendingEnrollments() {
        List<Enrollment> pending = new ArrayList<>();
        long now = now();
        for (Enrollment enrollment : enrollments.values()) {
            if ("PENDING".equals(enrollment.statusAt(now))) pending.add(enrollment);
        }
        return pending;
    }
}
