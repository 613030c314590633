// Stand-in (stubs/): the tracking server that the app calls, in place of the real one that can't be had here.
// HTTPS on loopback (com.sun.net.httpserver.HttpsServer) with a certificate made at start (StubTls); in-memory
// state per organization (StubState); the app's calls in EnrollmentEndpoints, StationEndpoints,
// TrackingEndpoints, AccessEndpoints, CustodyEndpoints, ServiceEndpoints, JourneyEndpoints, AmmunitionEndpoints and
// PilotEndpoints (the outdoor pilot's server and release host); an operator's actions as methods here and as
// /stub/operator/... calls. Tests start it in-process (TrackingStub.start()); the start run runs main().
package com.dorvonor.carrier.stub;

import com.dorvonor.carrier.stub.StubCall.Refusal;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public final class TrackingStub implements AutoCloseable {
    /** The organization the stand-in serves when none is named (the app's build names this one). */
    public static final String DEFAULT_ORGANIZATION_ID = "org-custody-presentation-20260922";
    /** What the stand-in says it supports: the delivery and station roles' capabilities. */
    public static final List<String> DEFAULT_CAPABILITIES = List.of(
        "custody.serialized.v1",
        "custody.journey.v2",
        "custody.empty-return.v1",
        "custody.return-cancel.v1",
        "custody.return-route.v1",
        "station.qr.v1");

    private interface Endpoint {
        Object answer(StubState state, StubCall call) throws Exception;
    }

    private final StubState state;
    private final StubTls tls;
    private final Path directory;
    private final boolean ownsDirectory;
    private final List<HttpsServer> servers = new ArrayList<>();
    private final ExecutorService executor;
    private final Map<String, Endpoint> endpoints = new LinkedHashMap<>();
    private final AmmunitionEndpoints ammunition = new AmmunitionEndpoints();
    private final PilotEndpoints pilot = new PilotEndpoints();
    private int port;
    private boolean namedHostsServed;
    private volatile boolean reachable = true;

    /** Options for start(Options); every field has a working default. */
    public static final class Options {
        /** Port of https://localhost:PORT, the address the app's server setting names; 0 picks a free one. */
        public int port = 0;
        /** Port on 127.0.0.1 for the hosts the app's code names (mapped there by stubs/hosts); -1 serves none. */
        public int namedHostsPort = 443;
        public String organizationId = DEFAULT_ORGANIZATION_ID;
        public List<String> capabilities = DEFAULT_CAPABILITIES;
        /** Where the key, trust store and certificate go; null makes a temporary folder, removed on close. */
        public Path directory = null;
        /** Makes this JVM trust the stand-in (default SSLContext, HttpsURLConnection, javax.net.ssl.trustStore). */
        public boolean trustInThisJvm = true;
        /** A failed bind of the named hosts' port (already taken) is reported on stderr instead of thrown. */
        public boolean namedHostsOptional = true;
    }

    /** Starts the stand-in on a free port, trusted by this JVM, serving the named hosts on 443 where it can. */
    public static TrackingStub start() throws Exception {
        return start(new Options());
    }

    public static TrackingStub start(Options options) throws Exception {
        return new TrackingStub(options);
    }

    private TrackingStub(Options options) throws Exception {
        state = new StubState(options.organizationId, options.capabilities);
        state.organization(options.organizationId);
        ownsDirectory = options.directory == null;
        directory = ownsDirectory ? Files.createTempDirectory("carrier-tracking-stub") : options.directory;
        tls = StubTls.create(directory);
        if (options.trustInThisJvm) tls.installAsJvmDefault();
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "tracking-stub");
            thread.setDaemon(true);
            return thread;
        });
        routes();
        try {
            HttpsServer main = bind(options.port);
            port = main.getAddress().getPort();
            if (options.namedHostsPort >= 0 && options.namedHostsPort != port) {
                try {
                    bind(options.namedHostsPort);
                    namedHostsServed = true;
                } catch (BindException taken) {
                    if (!options.namedHostsOptional) throw taken;
                    System.err.println("tracking stub: port " + options.namedHostsPort
                        + " on 127.0.0.1 is taken; the hosts named in stubs/hosts are not served by this stand-in");
                }
            } else {
                namedHostsServed = options.namedHostsPort == port;
            }
            startServers();
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    // --- what a test reads ---

    /** https://localhost:PORT, the value for the app's server setting. */
    public String baseUrl() {
        return "https://localhost:" + port;
    }

    public int port() {
        return port;
    }

    /** True when the hosts the app's code names (stubs/hosts) reach this stand-in on 443. */
    public boolean namedHostsServed() {
        return namedHostsServed;
    }

    public String organizationId() {
        return state.ownOrganizationId;
    }

    /** The trust store file (PKCS12, password "changeit") that a separate JVM names to trust the stand-in. */
    public Path trustStore() {
        return tls.trustStore;
    }

    public long serverTimeMillis() {
        synchronized (state) {
            return state.now();
        }
    }

    // --- what an operator does (a test calls these; the start run uses /stub/operator/...) ---

    /** Approves a device's enrollment request into the stand-in's organization; returns the device credential. */
    public String approveEnrollment(String requestId) {
        return approveEnrollment(requestId, state.ownOrganizationId);
    }

    public String approveEnrollment(String requestId, String organizationId) {
        synchronized (state) {
            return EnrollmentEndpoints.approve(state, requestId, organizationId);
        }
    }

    public void rejectEnrollment(String requestId) {
        synchronized (state) {
            EnrollmentEndpoints.reject(state, requestId);
        }
    }

    /** Request ids of the enrollment requests still waiting for an operator, oldest first. */
    public List<String> pendingEnrollmentRequests() {
        synchronized (state) {
            List<String> ids = new ArrayList<>();
            for (StubState.Enrollment enrollment : state.pendingEnrollments()) ids.add(enrollment.requestId);
            return ids;
        }
    }

    /** Registers a device directly (an operator's console), returning its credential for the app's server token. */
    public String enrollDevice(String deviceId) {
        return enrollDevice(deviceId, state.ownOrganizationId);
    }

    public String enrollDevice(String deviceId, String organizationId) {
        synchronized (state) {
            return EnrollmentEndpoints.issueDeviceCredential(state, organizationId, deviceId);
        }
    }

    /** A station enrollment token: the Bearer token of POST /api/v1/stations/register. */
    public String issueStationEnrollmentToken() {
        return issueStationEnrollmentToken(state.ownOrganizationId);
    }

    public String issueStationEnrollmentToken(String organizationId) {
        synchronized (state) {
            return StationEndpoints.issueEnrollmentToken(state, organizationId);
        }
    }

    /** Approves a mobile actor's access request; returns the new principal id. */
    public String approveActor(String requestId) {
        return approveActor(state.ownOrganizationId, requestId);
    }

    public String approveActor(String organizationId, String requestId) {
        synchronized (state) {
            return AccessEndpoints.approve(state, organizationId, requestId);
        }
    }

    /** The mobile authority id (UUID) of an organization. */
    public String authorityId(String organizationId) {
        synchronized (state) {
            return state.organization(organizationId).authorityId;
        }
    }

    /**
     * Assigns a new shipment from a warehouse to a destination station to an approved actor (its principal id)
     * on one device; packs maps each pack handling unit id (the id in its label gps://organizations/ORG/packs/ID?v=1)
     * to its item asset ids. Returns the shipment id.
     */
    public String addShipment(String principalId, String deviceId, String destinationLabel,
                              Map<String, List<String>> packs) {
        synchronized (state) {
            return CustodyEndpoints.addShipment(state, state.ownOrganizationId, principalId, deviceId, destinationLabel,
                packs);
        }
    }

    /**
     * The same, from source A to destination B, given as label, latitude, longitude and radius in metres each
     * (A is where the shipment is loaded and an empty return ends).
     */
    public String addShipment(String principalId, String deviceId, String sourceLabel, double sourceLatitude,
                              double sourceLongitude, double sourceRadius, String destinationLabel,
                              double destinationLatitude, double destinationLongitude, double destinationRadius,
                              Map<String, List<String>> packs) {
        synchronized (state) {
            return CustodyEndpoints.addShipment(state, state.ownOrganizationId, principalId, deviceId,
                new StubState.Destination(sourceLabel, sourceLatitude, sourceLongitude, sourceRadius),
                new StubState.Destination(destinationLabel, destinationLatitude, destinationLongitude,
                    destinationRadius), packs);
        }
    }

    /** BOUND, IN_CUSTODY or RECEIVED. */
    public String shipmentStatus(String shipmentId) {
        synchronized (state) {
            return CustodyEndpoints.shipment(state, state.ownOrganizationId, shipmentId).status;
        }
    }

    /** How many load or receive confirmations changed this shipment (a replayed one does not count). */
    public int appliedCustodyCommands(String shipmentId) {
        synchronized (state) {
            return CustodyEndpoints.shipment(state, state.ownOrganizationId, shipmentId).appliedCommands;
        }
    }

    /** How many fixes of this shipment's run the custody ingest accepted. */
    public int custodyIngestedFixes(String shipmentId) {
        synchronized (state) {
            return state.organization(state.ownOrganizationId).custody.ingestedFixes.getOrDefault(shipmentId, 0);
        }
    }

    /** The next custody confirmation is applied, but its answer is lost on the way (the app sees HTTP 504). */
    public void loseNextConfirmationAnswer() {
        synchronized (state) {
            state.organization(state.ownOrganizationId).custody.loseNextConfirmationAnswer = true;
        }
    }

    /** The next station verification is recorded, but its answer is lost on the way (the app sees HTTP 504). */
    public void loseNextStationAnswer() {
        synchronized (state) {
            state.organization(state.ownOrganizationId).loseNextVerificationAnswer = true;
        }
    }

    /** Control saves (or replaces) the road plan from A to B of a shipment. */
    public void saveRoadPlan(String shipmentId) {
        synchronized (state) {
            JourneyEndpoints.saveRoadPlan(state, state.ownOrganizationId, shipmentId);
        }
    }

    // --- the ammunition ledger (AmmunitionEndpoints): what a test sets up and an approver decides ---

    /** A position (range, armoury) every approved actor of the organization works at. */
    public void addAmmunitionPosition(String positionId, String label) {
        synchronized (state) {
            ammunition.position(state.ownOrganizationId, positionId, label);
        }
    }

    /** Stock of a lot at a position: quantity rounds with their own asset ids and tracking codes. */
    public void addAmmunitionLot(String lotId, String sku, String description, String lotNumber, String caliber,
            String positionId, int quantity) {
        synchronized (state) {
            ammunition.lot(state.ownOrganizationId, lotId, sku, description, lotNumber, caliber, positionId, quantity);
        }
    }

    /** Rounds of a lot held at a position. */
    public int ammunitionStock(String lotId, String positionId) {
        synchronized (state) {
            return ammunition.stock(state.ownOrganizationId, lotId, positionId);
        }
    }

    /** Operation ids still waiting for an approver, oldest first. */
    public List<String> pendingAmmunitionOperations() {
        synchronized (state) {
            return ammunition.pending(state.ownOrganizationId);
        }
    }

    /** A second person (the approver) approves a pending operation; the ledger changes accordingly. */
    public void approveAmmunitionOperation(String operationId) {
        synchronized (state) {
            ammunition.approve(state, state.ownOrganizationId, operationId);
        }
    }

    /** A discrepancy case over a lot at a position, as an earlier stocktake would have opened it; returns its id. */
    public String openAmmunitionCase(String lotId, String positionId, long countedQuantity, String reason) {
        synchronized (state) {
            return ammunition.openCase(state, state.ownOrganizationId, lotId, positionId, countedQuantity, reason);
        }
    }

    /** The approver closes a discrepancy case; its lot's hold at the position lifts. */
    public void resolveAmmunitionCase(String caseId) {
        synchronized (state) {
            ammunition.resolveCase(state.ownOrganizationId, caseId);
        }
    }

    /** From now on the principal's calls act as another operator (someone else on the same phone). */
    public void switchAmmunitionOperator(String principalId, String displayName) {
        synchronized (state) {
            ammunition.switchOperator(state.ownOrganizationId, principalId, displayName);
        }
    }

    /** The next ammunition command is carried out, but its answer is lost on the way back (504). */
    public void loseNextAmmunitionAnswer() {
        synchronized (state) {
            ammunition.loseNextAnswer(state.ownOrganizationId);
        }
    }

    // --- the outdoor pilot (PilotEndpoints) ---

    /** A QR token of the pilot's QR test page (https://pilot.example/qr). */
    public String pilotDemoQr() {
        synchronized (state) {
            return pilot.demoQr(state);
        }
    }

    /** The QR token that the terminal opened with a dispatch or terminal link (its terminal_token) shows now. */
    public String pilotTerminalQr(String terminalToken) {
        synchronized (state) {
            return pilot.terminalQr(state, terminalToken);
        }
    }

    /** Publishes a pilot release: the manifest at /release-latest.json names it and the release host serves the APK. */
    public void publishPilotRelease(String packageName, String version, long versionCode, byte[] apk, List<String> changes) {
        synchronized (state) {
            pilot.publish(packageName, version, versionCode, apk, changes);
        }
    }

    /** An outage while false: every call's connection is dropped unanswered; the state stays. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** Moves the stand-in's clock forward (QR, proof, enrollment and session expiry). */
    public void advanceClock(long millis) {
        synchronized (state) {
            state.advanceClock(millis);
        }
    }

    /** How long an issued station QR token stays valid, and when the station should ask for the next one. */
    public void setQrLifetime(long lifetimeMillis, long refreshAfterMillis) {
        synchronized (state) {
            state.qrLifetimeMs = lifetimeMillis;
            state.qrRefreshAfterMs = refreshAfterMillis;
        }
    }

    @Override
    public void close() {
        for (HttpsServer server : servers) server.stop(0);
        servers.clear();
        executor.shutdownNow();
        if (ownsDirectory && directory != null) {
            try (Stream<Path> files = Files.walk(directory)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException ignored) {
                // a temporary folder left behind does no harm
            }
        }
    }

    // --- HTTP ---

    private void routes() {
        endpoints.put("POST /api/v1/devices/enrollment-requests", EnrollmentEndpoints::request);
        endpoints.put("POST /api/v1/devices/enrollment-requests/status", EnrollmentEndpoints::status);
        endpoints.put("POST /api/v1/stations/register", StationEndpoints::register);
        endpoints.put("POST /api/v1/stations/qr-token", StationEndpoints::issueQr);
        endpoints.put("POST /api/v1/stations/verify", StationEndpoints::verify);
        endpoints.put("GET /api/v1/stations/destinations", StationEndpoints::destinations);
        endpoints.put("POST /api/v1/tracking/locations", TrackingEndpoints::locations);
        endpoints.put("POST /api/v1/tracking/complete", TrackingEndpoints::complete);
        endpoints.put("POST /api/v1/tracking/reconcile", TrackingEndpoints::reconcile);
        endpoints.put("GET /api/v1/tracking/route", TrackingEndpoints::route);
        endpoints.put("GET /api/v1/service-compatibility", ServiceEndpoints::compatibility);
        endpoints.put("GET /api/v1/maps/style", ServiceEndpoints::mapStyle);
        endpoints.put("GET /api/v1/mobile/access/context", AccessEndpoints::context);
        endpoints.put("POST /api/v1/mobile/access/request", AccessEndpoints::request);
        endpoints.put("GET /api/v1/mobile/access/me", AccessEndpoints::me);
        endpoints.put("GET /api/v1/mobile/custody/shipment-summaries", CustodyEndpoints::summaries);
        endpoints.put("GET /api/v1/mobile/custody/shipment", CustodyEndpoints::shipment);
        endpoints.put("GET /api/v1/mobile/custody/review", CustodyEndpoints::findReview);
        endpoints.put("GET /api/v1/mobile/custody/command", CustodyEndpoints::command);
        for (String phase : List.of("LOAD", "RECEIVE")) {
            String path = "/api/v1/mobile/custody/" + phase.toLowerCase();
            endpoints.put("POST " + path + "/review", (s, c) -> CustodyEndpoints.review(s, c, phase));
            endpoints.put("POST " + path + "/confirm", (s, c) -> CustodyEndpoints.confirm(s, c, phase));
            endpoints.put("POST " + path + "/reconcile-confirmation", (s, c) -> CustodyEndpoints.reconcile(s, c, phase));
        }
        // the loaded shipment's run (CustodyEndpoints)
        endpoints.put("POST /api/v1/mobile/custody/start-readiness", CustodyEndpoints::startReadiness);
        endpoints.put("POST /api/v1/mobile/custody/ingest", CustodyEndpoints::ingest);
        endpoints.put("POST /api/v1/mobile/custody/reconcile", CustodyEndpoints::reconcileTracking);
        // the custody journey, the empty return, road plans and routes (JourneyEndpoints)
        endpoints.put("GET /api/v1/mobile/custody/journey", JourneyEndpoints::journey);
        endpoints.put("POST /api/v1/mobile/custody/journey/plan", JourneyEndpoints::plan);
        endpoints.put("GET /api/v1/mobile/custody/journey/command", JourneyEndpoints::journeyCommand);
        endpoints.put("GET /api/v1/mobile/custody/journey/return", JourneyEndpoints::returnState);
        endpoints.put("GET /api/v1/mobile/custody/journey/return/route", JourneyEndpoints::returnRoute);
        endpoints.put("GET /api/v1/mobile/custody/journey/return/command", JourneyEndpoints::returnCommand);
        endpoints.put("POST /api/v1/mobile/custody/journey/return/start", JourneyEndpoints::start);
        endpoints.put("POST /api/v1/mobile/custody/journey/return/verify", JourneyEndpoints::verify);
        endpoints.put("POST /api/v1/mobile/custody/journey/return/finish", JourneyEndpoints::finish);
        endpoints.put("POST /api/v1/mobile/custody/journey/return/cancel", JourneyEndpoints::cancel);
        endpoints.put("POST /api/v1/mobile/custody/journey/return/ingest", JourneyEndpoints::ingest);
        endpoints.put("POST /api/v1/mobile/custody/journey/return/reconcile", JourneyEndpoints::reconcile);
        endpoints.put("GET /api/v1/mobile/custody/road-plan", JourneyEndpoints::roadPlan);
        endpoints.put("GET /api/v1/mobile/custody/route", JourneyEndpoints::outboundRoute);
        String ammo = "/api/v1/mobile/ammunition/";
        endpoints.put("GET " + ammo + "field-workspace", ammunition::fieldWorkspace);
        endpoints.put("GET " + ammo + "issues", ammunition::issues);
        endpoints.put("GET " + ammo + "issue", ammunition::issue);
        endpoints.put("GET " + ammo + "cases", ammunition::cases);
        endpoints.put("GET " + ammo + "case", ammunition::caseDetail);
        endpoints.put("GET " + ammo + "case-notes", ammunition::caseNotes);
        endpoints.put("GET " + ammo + "case-note-result", ammunition::caseNoteResult);
        endpoints.put("POST " + ammo + "case-note-submit", ammunition::caseNoteSubmit);
        endpoints.put("POST " + ammo + "case-note-reconcile", ammunition::caseNoteReconcile);
        endpoints.put("GET " + ammo + "operations", ammunition::operations);
        endpoints.put("GET " + ammo + "operation", ammunition::operation);
        endpoints.put("GET " + ammo + "command", ammunition::command);
        endpoints.put("POST " + ammo + "propose", ammunition::propose);
        endpoints.put("POST " + ammo + "reconcile", ammunition::reconcile);
        endpoints.put("POST " + ammo + "cancel", ammunition::cancel);
        endpoints.put("GET " + ammo + "censuses", ammunition::censuses);
        endpoints.put("GET " + ammo + "census", ammunition::census);
        endpoints.put("GET " + ammo + "census-unit", ammunition::censusUnit);
        endpoints.put("GET " + ammo + "census-result", ammunition::censusResultLookup);
        endpoints.put("POST " + ammo + "census-submit", ammunition::censusSubmit);
        endpoints.put("POST " + ammo + "census-reconcile", ammunition::censusReconcile);
        // the operator's console, for the start run (a test calls the methods above instead)
        endpoints.put("GET /health", pilot::health);
        endpoints.put("GET /release-latest.json", pilot::release);
        endpoints.put("POST /api/qr-check", pilot::qrCheck);
        endpoints.put("POST /api/dispatch-link", pilot::dispatchLink);
        endpoints.put("POST /api/terminal-link", pilot::terminalLink);
        endpoints.put("POST /api/start", pilot::start);
        endpoints.put("POST /api/verify", pilot::verify);
        endpoints.put("POST /api/ingest", pilot::ingest);
        endpoints.put("POST /api/finish", pilot::finish);
        endpoints.put("POST /api/presence", pilot::presence);
        endpoints.put("POST /api/snapshot", pilot::snapshot);
        endpoints.put("POST /api/runs", pilot::runs);
        endpoints.put("GET /stub/operator/state", (s, c) -> operatorState());
        endpoints.put("POST /stub/operator/enrollments/approve", (s, c) -> {
            Map<String, Object> body = c.body();
            String organization = StubCall.optionalText(body, "organization_id");
            String credential = EnrollmentEndpoints.approve(s, StubCall.text(body, "request_id"),
                organization == null ? s.ownOrganizationId : organization);
            return Json.object("device_credential", credential);
        });
        endpoints.put("POST /stub/operator/enrollments/reject", (s, c) -> {
            EnrollmentEndpoints.reject(s, StubCall.text(c.body(), "request_id"));
            return Json.object("status", "REJECTED");
        });
        endpoints.put("POST /stub/operator/station-enrollment-tokens", (s, c) -> {
            String organization = StubCall.optionalText(c.body(), "organization_id");
            return Json.object("token", StationEndpoints.issueEnrollmentToken(s,
                organization == null ? s.ownOrganizationId : organization));
        });
        endpoints.put("POST /stub/operator/actors/approve", (s, c) -> {
            Map<String, Object> body = c.body();
            String organization = StubCall.optionalText(body, "organization_id");
            return Json.object("principal_id", AccessEndpoints.approve(s,
                organization == null ? s.ownOrganizationId : organization, StubCall.text(body, "request_id")));
        });
        endpoints.put("POST /stub/operator/custody/shipments", (s, c) -> {
            Map<String, Object> body = c.body();
            Map<String, List<String>> packs = new LinkedHashMap<>();
            for (Map.Entry<String, Object> pack : StubCall.child(body, "packs").entrySet()) {
                List<String> items = new ArrayList<>();
                for (Object item : StubCall.list(StubCall.child(body, "packs"), pack.getKey())) items.add((String) item);
                packs.put(pack.getKey(), items);
            }
            return Json.object("shipment_id", CustodyEndpoints.addShipment(s, s.ownOrganizationId,
                StubCall.text(body, "principal_id"), StubCall.text(body, "device_id"),
                StubCall.text(body, "destination_label"), packs));
        });
        endpoints.put("POST /stub/operator/clock", (s, c) -> {
            s.advanceClock(StubCall.whole(c.body(), "advance_ms"));
            return Json.object("server_time_epoch_ms", s.now());
        });
    }

    private Object operatorState() {
        List<Object> enrollments = new ArrayList<>();
        for (StubState.Enrollment enrollment : state.pendingEnrollments()) {
            enrollments.add(Json.object("request_id", enrollment.requestId, "device_id", enrollment.deviceId,
                "device_label", enrollment.deviceLabel, "expires_at_epoch_ms", enrollment.expiresAt));
        }
        List<Object> organizations = new ArrayList<>();
        for (StubState.Organization organization : state.organizations.values()) {
            List<Object> actors = new ArrayList<>();
            for (StubState.ActorRequest request : organization.actorRequests.values()) {
                actors.add(Json.object("request_id", request.requestId, "device_id", request.deviceId,
                    "claimed_name", request.claimedName, "approved", request.approved()));
            }
            organizations.add(Json.object("organization_id", organization.id,
                "authority_id", organization.authorityId,
                "stations", new ArrayList<Object>(organization.stations.keySet()),
                "trips", new ArrayList<Object>(organization.trips.keySet()),
                "actor_requests", actors));
        }
        return Json.object("server_time_epoch_ms", state.now(), "pending_enrollments", enrollments,
            "organizations", organizations);
    }

    private HttpsServer bind(int wantedPort) throws IOException {
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), wantedPort), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls.serverContext));
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        servers.add(server);
        return server;
    }

    /** Started from a daemon thread, so the servers' dispatcher threads never keep a test JVM alive. */
    private void startServers() throws InterruptedException {
        Thread starter = new Thread(() -> servers.forEach(HttpsServer::start), "tracking-stub-start");
        starter.setDaemon(true);
        starter.start();
        starter.join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!reachable) {
            exchange.close();
            return;
        }
        int status;
        Object answer;
        try {
            StubCall call = new StubCall(exchange);
            synchronized (state) {
                // The pilot release's APK, at the path its manifest names.
                answer = call.method.equals("GET") ? pilot.apk(call.path) : null;
            }
            if (answer == null) {
                Endpoint endpoint = endpoints.get(call.method + " " + call.path);
                if (endpoint == null) {
                    boolean known = false;
                    for (String route : endpoints.keySet()) known |= route.endsWith(" " + call.path);
                    throw new Refusal(known ? 405 : 404, known ? "METHOD_NOT_ALLOWED" : "NOT_FOUND",
                        "이 시험용 대체 서버에 없는 요청입니다: " + call.method + " " + call.path);
                }
                synchronized (state) {
                    answer = endpoint.answer(state, call);
                }
            }
            status = 200;
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = Json.object("error", Json.object("code", refusal.code, "message", refusal.getMessage()));
        } catch (IllegalArgumentException | IllegalStateException operatorMistake) {
            status = 400;
            answer = Json.object("error", Json.object("code", "INVALID_REQUEST", "message",
                String.valueOf(operatorMistake.getMessage())));
        } catch (Exception unexpected) {
            status = 500;
            answer = Json.object("error", Json.object("code", "STUB_FAILURE", "message", String.valueOf(unexpected)));
        }
        boolean apk = answer instanceof byte[];
        byte[] bytes = apk ? (byte[]) answer : Json.write(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
            apk ? "application/vnd.android.package-archive" : "application/json; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        // One exchange per connection: no kept-alive connection outlives a stopped stand-in.
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // --- the start run ---

    /**
     * Runs the stand-in until stopped. Options: --port N (default 8443, the app's server setting is then
     * https://localhost:N), --named-hosts-port N (default 443; -1 for none), --organization ID,
     * --dir PATH (default target/stubs: trust-store.p12, certificate.pem).
     */
    public static void main(String[] args) throws Exception {
        Options options = new Options();
        options.port = 8443;
        options.directory = Paths.get("target", "stubs");
        options.trustInThisJvm = false;
        options.namedHostsOptional = false;
        for (int i = 0; i < args.length; i++) {
            String value = i + 1 < args.length ? args[i + 1] : null;
            switch (args[i]) {
                case "--port": options.port = Integer.parseInt(value); i++; break;
                case "--named-hosts-port": options.namedHostsPort = Integer.parseInt(value); i++; break;
                case "--organization": options.organizationId = value; i++; break;
                case "--dir": options.directory = Paths.get(value); i++; break;
                default:
                    System.err.println("unknown option " + args[i]
                        + " (--port N, --named-hosts-port N, --organization ID, --dir PATH)");
                    System.exit(2);
            }
        }
        TrackingStub stub = start(options);
        Path trustStore = stub.trustStore().toAbsolutePath();
        System.out.println("Carrier tracking stand-in: " + stub.baseUrl() + " (organization " + stub.organizationId()
            + ", authority " + stub.authorityId(stub.organizationId()) + ")");
        if (stub.namedHostsServed()) {
            System.out.println("Named hosts (stubs/hosts) served on 127.0.0.1:" + options.namedHostsPort);
        }
        System.out.println("Trust store: " + trustStore + " (password " + StubTls.PASSWORD + "); certificate: "
            + stub.tls.certificatePem.toAbsolutePath());
        System.out.println("The app's JVM: -Djavax.net.ssl.trustStore=" + trustStore
            + " -Djavax.net.ssl.trustStorePassword=" + StubTls.PASSWORD
            + " -Djdk.net.hosts.file=" + Paths.get("stubs", "hosts").toAbsolutePath());
        System.out.println("Station enrollment token: " + stub.issueStationEnrollmentToken());
        System.out.println("Operator: curl --cacert " + stub.tls.certificatePem.toAbsolutePath() + " "
            + stub.baseUrl() + "/stub/operator/state");
        Runtime.getRuntime().addShutdownHook(new Thread(stub::close));
        Thread.currentThread().join();
    }
}
