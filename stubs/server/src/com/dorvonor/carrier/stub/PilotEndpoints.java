// Stand-in (stubs/): the outdoor pilot's server (https://fleet-trial.example: GET /health and POST /api/<action>)
// and its release host (https://pilot-updates.example: GET /release-latest.json and the APK it names), in place
// of the real ones that can't be had here. A device is known by X-Pilot-Device and the Bearer token it first came
// with. Runs hold the plan, visits, receipts, test stock (A 100 → 70 at dispatch, 30 carried, handed to B) and
// the fixes that the app ingests; QR tokens (GPSP3.…) are shown by terminals (pilotTerminalQr) or the QR test
// page (pilotDemoQr) and live for StubState.qrLifetimeMs. Every answer is built from what the app sent before.
package com.dorvonor.carrier.stub;

import static com.dorvonor.carrier.stub.StubCall.child;
import static com.dorvonor.carrier.stub.StubCall.decimal;
import static com.dorvonor.carrier.stub.StubCall.list;
import static com.dorvonor.carrier.stub.StubCall.text;
import static com.dorvonor.carrier.stub.StubCall.whole;

import com.dorvonor.carrier.stub.StubCall.Refusal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class PilotEndpoints {
    private static final String QR_PREFIX = "GPSP3.";

    private static final class Device {
        final String id;
        final String token;
        final List<Run> runs = new ArrayList<>();
        Map<String, Object> presence;

        Device(String id, String token) {
            this.id = id;
            this.token = token;
        }
    }

    private static final class Run {
        final String id;
        final Map<String, Object> origin;
        final List<Map<String, Object>> visits = new ArrayList<>();
        final List<Map<String, Object>> receipts = new ArrayList<>();
        final TreeMap<Long, Map<String, Object>> fixes = new TreeMap<>();
        final long startedAt;
        String status = "ACTIVE";
        int nextVisit;
        long sourceStock = 70;
        long destinationStock;
        long inCustody = 30;
        long locationReceivedAt;
        Long completedAt;
        String finishCommand;

        Run(String id, Map<String, Object> origin, long startedAt) {
            this.id = id;
            this.origin = origin;
            this.startedAt = startedAt;
        }

        /** The highest sequence up to which every fix has arrived (the start fix is 1). */
        long lastSequence() {
            long last = 0;
            while (fixes.containsKey(last + 1)) last++;
            return last;
        }

        Map<String, Object> latestFix() {
            Map<String, Object> latest = null;
            for (Map<String, Object> fix : fixes.values()) {
                if (latest == null || whole(fix, "captured_at") > whole(latest, "captured_at")) latest = fix;
            }
            return latest;
        }

        Map<String, Object> json() {
            return Json.object(
                "id", id, "status", status, "next_visit", (long) nextVisit, "started_at", startedAt,
                "completed_at", completedAt, "origin", origin, "visits", visits, "receipts", receipts,
                "source_stock", sourceStock, "destination_stock", destinationStock, "in_custody", inCustody,
                "final_sequence", "COMPLETE".equals(status) ? lastSequence() : null);
        }
    }

    /** A QR screen: a dispatch terminal (the plan's origin) or a visit terminal (a run's next visit). */
    private static final class Terminal {
        final String token;
        final String deviceId;
        final String originLabel;
        final Run run;

        Terminal(String token, String deviceId, String originLabel, Run run) {
            this.token = token;
            this.deviceId = deviceId;
            this.originLabel = originLabel;
            this.run = run;
        }
    }

    private static final class Qr {
        final String purpose;
        final Terminal terminal;
        final int visitIndex;
        final long issuedAt;

        Qr(String purpose, Terminal terminal, int visitIndex, long issuedAt) {
            this.purpose = purpose;
            this.terminal = terminal;
            this.visitIndex = visitIndex;
            this.issuedAt = issuedAt;
        }
    }

    private final Map<String, Device> devices = new HashMap<>();
    private final Map<String, Terminal> terminals = new HashMap<>();
    private final Map<String, Qr> qrs = new HashMap<>();
    private Map<String, Object> release;
    private byte[] releaseApk;

    // --- the health check and the device ---

    Object health(StubState state, StubCall call) {
        return Json.object("service", "gps-outdoor-pilot", "version", "1.0.0", "synthetic", false);
    }

    private Device device(StubCall call) {
        String id = call.header("X-Pilot-Device");
        if (id == null) throw new Refusal(401, "DEVICE_REQUIRED", "기기 정보가 없습니다.");
        Device device = devices.computeIfAbsent(id, key -> new Device(key, call.bearer()));
        if (!device.token.equals(call.bearer())) throw new Refusal(401, "DEVICE_TOKEN", "기기 인증이 맞지 않습니다.");
        return device;
    }

    private static Map<String, Object> snapshot(StubState state, Device device) {
        Run run = device.runs.isEmpty() ? null : device.runs.get(device.runs.size() - 1);
        return Json.object(
            "schema_version", "outdoor.pilot.v1", "test_inventory", true, "server_time", state.now(),
            "run", run == null ? null : run.json(),
            "last_sequence", run == null ? 0L : run.lastSequence(),
            "latest_fix", run == null ? null : run.latestFix(),
            "location_received_at", run == null ? 0L : run.locationReceivedAt);
    }

    private Run run(Device device, StubCall call) {
        String id = text(call.body(), "run_id");
        for (Run run : device.runs) if (run.id.equals(id)) return run;
        throw new Refusal(404, "RUN_NOT_FOUND", "이 기기의 운행이 아닙니다.");
    }

    // --- QR codes ---

    private String issue(StubState state, Qr qr) {
        String token = state.secret(QR_PREFIX);
        qrs.put(token, qr);
        return token;
    }

    String demoQr(StubState state) {
        return issue(state, new Qr("DEMO", null, -1, state.now()));
    }

    String terminalQr(StubState state, String terminalToken) {
        Terminal terminal = terminals.get(terminalToken);
        if (terminal == null) throw new IllegalArgumentException("연결이 해제된 단말기입니다.");
        if (terminal.run == null) return issue(state, new Qr("DISPATCH", terminal, -1, state.now()));
        if (!"ACTIVE".equals(terminal.run.status)) throw new IllegalStateException("진행 중인 운행이 없습니다.");
        return issue(state, new Qr("VISIT", terminal, terminal.run.nextVisit, state.now()));
    }

    private Qr qr(StubState state, Device device, String token) {
        if (!token.startsWith(QR_PREFIX)) throw new Refusal(400, "QR_FORMAT", "이 앱의 QR이 아닙니다.");
        Qr qr = qrs.get(token);
        if (qr == null) throw new Refusal(400, "QR_SIGNATURE", "확인할 수 없는 QR입니다.");
        if (state.now() - qr.issuedAt > state.qrLifetimeMs) {
            throw new Refusal(409, "QR_EXPIRED", "QR이 만료되었습니다. 단말기의 새 QR을 찍어 주세요.");
        }
        if (qr.terminal != null && (terminals.get(qr.terminal.token) != qr.terminal || !qr.terminal.deviceId.equals(device.id))) {
            throw new Refusal(403, "QR_SCOPE", "이 기기의 단말기 QR이 아닙니다.");
        }
        return qr;
    }

    private static Map<String, Object> visitOf(Run run, Qr qr) {
        if (!"ACTIVE".equals(run.status) || qr.visitIndex != run.nextVisit) {
            throw new Refusal(409, "QR_VISIT", "지금 인증할 경유지의 QR이 아닙니다.");
        }
        return run.visits.get(qr.visitIndex);
    }

    Object qrCheck(StubState state, StubCall call) {
        Device device = device(call);
        Qr qr = qr(state, device, text(call.body(), "qr_token"));
        Map<String, Object> answer = Json.object("verified", true, "purpose", qr.purpose, "server_time", state.now());
        if ("DISPATCH".equals(qr.purpose)) {
            answer.put("label", qr.terminal.originLabel);
        } else if ("VISIT".equals(qr.purpose)) {
            Map<String, Object> visit = visitOf(qr.terminal.run, qr);
            answer.putAll(Json.object("run_id", qr.terminal.run.id, "visit_id", visit.get("id"), "kind", visit.get("kind"),
                "label", child(visit, "point").get("label"), "quantity", quantity(visit)));
        }
        return answer;
    }

    private static long quantity(Map<String, Object> visit) {
        return "HANDOFF".equals(visit.get("kind")) ? 30L : 0L;
    }

    /** A new link replaces the device's earlier terminal of the same kind. */
    private Object link(StubState state, Device device, String originLabel, Run run) {
        terminals.values().removeIf(terminal -> terminal.deviceId.equals(device.id) && (terminal.run == null) == (run == null));
        String token = state.secret("term-");
        terminals.put(token, new Terminal(token, device.id, originLabel, run));
        return Json.object("terminal_token", token);
    }

    Object dispatchLink(StubState state, StubCall call) {
        Device device = device(call);
        return link(state, device, text(child(call.body(), "origin"), "label"), null);
    }

    Object terminalLink(StubState state, StubCall call) {
        Device device = device(call);
        Run run = run(device, call);
        if (!"ACTIVE".equals(run.status)) throw new Refusal(409, "RUN_NOT_ACTIVE", "진행 중인 운행이 아닙니다.");
        return link(state, device, null, run);
    }

    // --- the run ---

    private static Map<String, Object> point(Map<String, Object> place) {
        return Json.object("label", text(place, "label"), "latitude", decimal(place, "latitude"),
            "longitude", decimal(place, "longitude"), "radius_m", 75L);
    }

    private static double distance(Map<String, Object> fix, Map<String, Object> point) {
        return StubState.distanceMeters(decimal(fix, "latitude"), decimal(fix, "longitude"),
            decimal(point, "latitude"), decimal(point, "longitude"));
    }

    Object start(StubState state, StubCall call) {
        Device device = device(call);
        Map<String, Object> body = call.body();
        String runId = text(body, "run_id");
        for (Run run : device.runs) if (run.id.equals(runId)) return snapshot(state, device);
        if (whole(body, "dispatch_version") != 1) throw StubCall.invalid("dispatch_version");
        if (whole(body, "confirm_quantity") != 30) throw new Refusal(409, "QUANTITY_MISMATCH", "출고 수량은 30개입니다.");
        for (Run run : device.runs) {
            if (!"COMPLETE".equals(run.status)) throw new Refusal(409, "RUN_ACTIVE", "마치지 않은 운행이 있습니다.");
        }
        String qrToken = text(body, "qr_token");
        Qr qr = qr(state, device, qrToken);
        if (!"DISPATCH".equals(qr.purpose)) throw new Refusal(403, "QR_SCOPE", "출발지 단말기의 출고 QR이 아닙니다.");
        Map<String, Object> plan = child(body, "plan");
        Map<String, Object> origin = point(child(plan, "origin"));
        Map<String, Object> startFix = child(body, "start_fix");
        if (distance(startFix, origin) > 75) {
            throw new Refusal(409, "START_LOCATION", "출발지 75m 안에서 출고해 주세요.");
        }
        qrs.remove(qrToken);
        Run run = new Run(runId, origin, state.now());
        run.visits.add(Json.object("id", runId + "-v1", "kind", "HANDOFF", "point", point(child(plan, "destination"))));
        if ("ROUND_TRIP".equals(text(plan, "mode"))) {
            run.visits.add(Json.object("id", runId + "-v2", "kind", "RETURN", "point", origin));
        }
        run.fixes.put(1L, startFix);
        run.locationReceivedAt = state.now();
        device.runs.add(run);
        return snapshot(state, device);
    }

    Object verify(StubState state, StubCall call) {
        Device device = device(call);
        Run run = run(device, call);
        Map<String, Object> body = call.body();
        String commandId = text(body, "command_id");
        for (Map<String, Object> receipt : run.receipts) {
            if (commandId.equals(receipt.get("command_id"))) return snapshot(state, device);
        }
        String qrToken = text(body, "qr_token");
        Qr qr = qr(state, device, qrToken);
        if (!"VISIT".equals(qr.purpose) || qr.terminal.run != run) {
            throw new Refusal(403, "QR_SCOPE", "이 운행의 목적지 QR이 아닙니다.");
        }
        Map<String, Object> visit = visitOf(run, qr);
        if (whole(body, "confirm_quantity") != quantity(visit)) {
            throw new Refusal(409, "QUANTITY_MISMATCH", "인증할 수량이 다릅니다.");
        }
        Map<String, Object> fix = run.fixes.size() > 1 ? run.latestFix() : null;
        if (fix == null) throw new Refusal(409, "GPS_WAIT", "출고 뒤의 GPS 위치를 기다리고 있습니다.");
        if (state.now() - whole(fix, "captured_at") > 120_000) {
            throw new Refusal(409, "GPS_STALE", "최근 GPS 위치가 없습니다. 잠시 뒤 다시 찍어 주세요.");
        }
        if (decimal(fix, "accuracy_m") > 50) throw new Refusal(409, "GPS_INACCURATE", "GPS 정확도가 낮습니다.");
        if (distance(fix, child(visit, "point")) > 75) {
            throw new Refusal(409, "OUTSIDE_STOP", "인증 지점 75m 안에서 QR을 찍어 주세요.");
        }
        qrs.remove(qrToken);
        run.receipts.add(Json.object("command_id", commandId, "visit_id", visit.get("id"), "kind", visit.get("kind"),
            "quantity", quantity(visit), "at", state.now(), "sequence", run.lastSequence()));
        if ("HANDOFF".equals(visit.get("kind"))) {
            run.destinationStock += run.inCustody;
            run.inCustody = 0;
        }
        run.nextVisit++;
        if (run.nextVisit == run.visits.size()) run.status = "FINISHING";
        return snapshot(state, device);
    }

    Object ingest(StubState state, StubCall call) {
        Device device = device(call);
        Run run = run(device, call);
        if ("COMPLETE".equals(run.status)) throw new Refusal(409, "RUN_COMPLETE", "이미 마친 운행입니다.");
        List<Object> accepted = new ArrayList<>();
        for (Object item : list(call.body(), "events")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> fix = (Map<String, Object>) item;
            long sequence = whole(fix, "sequence");
            decimal(fix, "latitude");
            decimal(fix, "longitude");
            whole(fix, "captured_at");
            run.fixes.putIfAbsent(sequence, fix);
            accepted.add(sequence);
        }
        run.locationReceivedAt = state.now();
        Map<String, Object> answer = snapshot(state, device);
        answer.put("accepted_sequences", accepted);
        return answer;
    }

    Object finish(StubState state, StubCall call) {
        Device device = device(call);
        Run run = run(device, call);
        String commandId = text(call.body(), "command_id");
        if ("COMPLETE".equals(run.status) && commandId.equals(run.finishCommand)) return snapshot(state, device);
        if (!"FINISHING".equals(run.status)) throw new Refusal(409, "RUN_NOT_FINISHING", "마지막 인증 전에는 운행을 마칠 수 없습니다.");
        long last = run.lastSequence();
        if (whole(call.body(), "final_sequence") != last || run.fixes.lastKey() != last) {
            throw new Refusal(409, "SEQUENCE_GAP", "전송되지 않은 위치 기록이 있습니다.");
        }
        run.status = "COMPLETE";
        run.completedAt = state.now();
        run.finishCommand = commandId;
        return snapshot(state, device);
    }

    Object presence(StubState state, StubCall call) {
        Device device = device(call);
        List<Object> accepted = new ArrayList<>();
        for (Object item : list(call.body(), "events")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> event = (Map<String, Object>) item;
            long sequence = whole(event, "sequence");
            accepted.add(sequence);
            if (device.presence == null || sequence >= whole(device.presence, "sequence")) {
                device.presence = Json.object("sequence", sequence, "enabled", event.get("enabled"),
                    "fix", event.get("fix"), "received_at", state.now());
            }
        }
        return Json.object("accepted_sequences", accepted, "presence", device.presence);
    }

    Object snapshot(StubState state, StubCall call) {
        return snapshot(state, device(call));
    }

    /** The device's ten latest runs, newest first. */
    Object runs(StubState state, StubCall call) {
        Device device = device(call);
        List<Object> runs = new ArrayList<>();
        for (int i = device.runs.size() - 1; i >= 0 && runs.size() < 10; i--) runs.add(device.runs.get(i).json());
        return Json.object("runs", runs);
    }

    // --- the release host ---

    void publish(String packageName, String version, long versionCode, byte[] apk, List<String> changes) {
        releaseApk = apk.clone();
        release = new LinkedHashMap<>(Json.object(
            "package", packageName, "version", version, "versionCode", versionCode, "bytes", (long) apk.length,
            "sha256", StubState.sha256Hex(apk), "download", "/gps-outdoor-pilot-v" + versionCode + ".apk",
            "changes", new ArrayList<Object>(changes)));
    }

    Object release(StubState state, StubCall call) {
        if (release == null) throw new Refusal(404, "NO_RELEASE", "배포된 업데이트가 없습니다.");
        return release;
    }

    /** The APK bytes, for a GET of the path the manifest names. */
    byte[] apk(String path) {
        return release != null && path.equals(release.get("download")) ? releaseApk : null;
    }
}
