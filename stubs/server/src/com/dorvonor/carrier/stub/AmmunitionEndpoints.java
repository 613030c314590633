// Stand-in (stubs/): the ammunition calls of the mobile custody API (/api/v1/mobile/ammunition/...), as
// MobileCustodyApi sends them and the app's parsers (MobileAmmunition*Json) check them: the field workspace,
// approval requests (propose, command, reconcile, cancel), the operation history, issues, cases and their
// notes, and the census. Stock, positions, lots, cases, their closing and an approver's decision are set up by a test through
// TrackingStub's ammunition methods; every answer is built from what was sent and what those calls set up.
package com.dorvonor.carrier.stub;

import com.dorvonor.carrier.stub.StubCall.Refusal;
import com.dorvonor.carrier.stub.StubState.ActorRequest;
import com.dorvonor.carrier.stub.StubState.DeviceCredential;
import com.dorvonor.carrier.stub.StubState.Organization;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Keeps one in-memory Ledger per organization id and answers every call from it. Proposals stay
 * PENDING until a test calls approve, which moves stock, opens issues or cases, or records census
 * counts. Each call first builds a Caller, which refuses any device or actor token that lacks an
 * approved request made on that device. Commands are replayed by commandId: the same body gets the
 * stored answer, and a different body gets COMMAND_CONFLICT. Versions are fixed at 1, and lists
 * are cut to one page.
 */
final class AmmunitionEndpoints {
    private static final long APPROVAL_WINDOW_MS = 24L * 60 * 60 * 1000;
    /**
     * A census capture puts at most 1000 items in each unit. For example, 2500 items are captured
     * as units of 1000, 1000 and 500.
     */
    private static final int UNIT_SIZE = 1000;
    private static final Set<String> KINDS = Set.of("RECEIVE", "ISSUE", "USE", "RETURN", "LOSS", "STOCKTAKE");
    private static final Set<String> PROPOSE_KEYS = Set.of("expectedOrganizationId", "expectedAuthorityId",
        "expectedPositionId", "commandId", "principalId", "linkVersion", "roleVersion", "action");
    private static final Set<String> CANCEL_KEYS = Set.of("expectedOrganizationId", "expectedAuthorityId",
        "expectedPositionId", "commandId", "operationId", "principalId", "linkVersion", "roleVersion",
        "physicalCountConfirmed");
    private static final Set<String> NOTE_KEYS = Set.of("expectedOrganizationId", "expectedAuthorityId",
        "expectedPositionId", "commandId", "principalId", "linkVersion", "roleVersion", "caseId", "note");
    private static final Set<String> CENSUS_KEYS = Set.of("expectedOrganizationId", "expectedAuthorityId",
        "expectedPositionId", "commandId", "principalId", "operatorId", "linkVersion", "roleVersion", "original");

    static final class Operator {
        final String id = UUID.randomUUID().toString();
        final String displayName;

        Operator(String displayName) {
            this.displayName = displayName;
        }
    }

    static final class Item {
        final String assetId;
        final String trackingCode;

        Item(String assetId, String trackingCode) {
            this.assetId = assetId;
            this.trackingCode = trackingCode;
        }
    }

    static final class Lot {
        final String lotId;
        final String sku;
        final String description;
        final String lotNumber;
        final String caliber;
        final Map<String, List<Item>> stock = new LinkedHashMap<>();

        Lot(String lotId, String sku, String description, String lotNumber, String caliber) {
            this.lotId = lotId;
            this.sku = sku;
            this.description = description;
            this.lotNumber = lotNumber;
            this.caliber = caliber;
        }

        List<Item> at(String positionId) {
            return stock.computeIfAbsent(positionId, key -> new ArrayList<>());
        }
    }

    static final class Operation {
        final String id;
        final Map<String, Object> request;
        final Map<String, Object> action;
        final String kind;
        final String positionId;
        final Operator requester;
        final String principalId;
        final String deviceId;
        final List<Item> items;
        final Long systemQuantity;
        final Long difference;
        final long createdAt;
        String status = "PENDING";
        Operator approver;
        Long resolvedAt;

        Operation(String id, Map<String, Object> request, String positionId, Operator requester, String principalId,
                String deviceId, List<Item> items, Long systemQuantity, Long difference, long createdAt) {
            this.id = id;
            this.request = request;
            this.action = StubCall.child(request, "action");
            this.kind = StubCall.text(action, "kind");
            this.positionId = positionId;
            this.requester = requester;
            this.principalId = principalId;
            this.deviceId = deviceId;
            this.items = items;
            this.systemQuantity = systemQuantity;
            this.difference = difference;
            this.createdAt = createdAt;
        }

        long quantity() {
            return "STOCKTAKE".equals(kind) ? StubCall.whole(action, "countedQuantity") : items.size();
        }
    }

    static final class Issue {
        final String issueId;
        final String operationId;
        final String lotId;
        final String positionId;
        final String recipient;
        final String reason;
        final Operator requester;
        final Operator approver;
        final long createdAt;
        final long approvedAt;
        final List<Item> original;
        final List<Item> outstanding;
        long used;
        long returned;
        long loss;

        Issue(Operation operation, List<Item> items, long now) {
            this.issueId = StubCall.text(operation.action, "issueId");
            this.operationId = operation.id;
            this.lotId = StubCall.text(operation.action, "lotId");
            this.positionId = operation.positionId;
            this.recipient = StubCall.text(operation.action, "recipient");
            this.reason = StubCall.text(operation.action, "reason");
            this.requester = operation.requester;
            this.approver = operation.approver;
            this.createdAt = operation.createdAt;
            this.approvedAt = now;
            this.original = new ArrayList<>(items);
            this.outstanding = new ArrayList<>(items);
        }
    }

    static final class Case {
        final String caseId = UUID.randomUUID().toString();
        final String lotId;
        final String positionId;
        final long system;
        final long counted;
        final List<Item> items;
        final Operator openedBy;
        final long openedAt;
        final String reason;
        final List<Map<String, Object>> notes = new ArrayList<>();
        String status = "OPEN";

        Case(String lotId, String positionId, List<Item> items, long counted, Operator openedBy, long openedAt,
                String reason) {
            this.lotId = lotId;
            this.positionId = positionId;
            this.items = new ArrayList<>(items);
            this.system = items.size();
            this.counted = counted;
            this.openedBy = openedBy;
            this.openedAt = openedAt;
            this.reason = reason;
        }
    }

    static final class Unit {
        final int number;
        final List<Item> items;
        String pendingOperationId;
        Map<String, Object> count;

        Unit(int number, List<Item> items) {
            this.number = number;
            this.items = items;
        }
    }

    static final class Census {
        final String sessionId;
        final String organizationId;
        final String authorityId;
        final String lotId;
        final String positionId;
        final String reason;
        final Operator startedBy;
        final long startedAt;
        final List<Item> system;
        final List<Unit> units = new ArrayList<>();
        String status = "CAPTURING";
        Map<String, Object> end;

        Census(String sessionId, String organizationId, String authorityId, String lotId, String positionId,
                String reason, Operator startedBy, long startedAt, List<Item> system) {
            this.sessionId = sessionId;
            this.organizationId = organizationId;
            this.authorityId = authorityId;
            this.lotId = lotId;
            this.positionId = positionId;
            this.reason = reason;
            this.startedBy = startedBy;
            this.startedAt = startedAt;
            this.system = new ArrayList<>(system);
        }

        long captured() {
            long total = 0;
            for (Unit unit : units) total += unit.items.size();
            return total;
        }
    }

    /** The ammunition ledger of one organization. */
    static final class Ledger {
        final Map<String, String> positions = new LinkedHashMap<>();
        final Map<String, Lot> lots = new LinkedHashMap<>();
        final Map<String, Operation> operations = new LinkedHashMap<>();
        final Set<String> closedCommands = new LinkedHashSet<>();
        final Map<String, Issue> issues = new LinkedHashMap<>();
        final Map<String, Case> cases = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> noteResults = new HashMap<>();
        final Map<String, Census> censuses = new LinkedHashMap<>();
        final Map<String, Map<String, Object>> censusResults = new HashMap<>();
        final Map<String, Operator> operators = new HashMap<>();
        final Operator approver = new Operator("승인 책임자");
        boolean loseNextAnswer;
    }

    private final Map<String, Ledger> ledgers = new HashMap<>();

    Ledger ledger(String organizationId) {
        return ledgers.computeIfAbsent(organizationId, key -> new Ledger());
    }

    /** Who is calling: the device, its organization and the approved actor behind the actor token. */
    private final class Caller {
        final Organization organization;
        final DeviceCredential device;
        final ActorRequest actor;
        final Ledger ledger;
        final Operator operator;

        Caller(StubState state, StubCall call) {
            device = EnrollmentEndpoints.device(state, call);
            organization = state.organization(device.organizationId);
            String token = call.header("X-GPS-Actor-Token");
            if (token == null) throw new Refusal(401, "ACTOR_TOKEN_REQUIRED", "담당자 인증 값이 필요합니다.");
            String requestId = organization.actorTokenHashes.get(StubState.sha256Hex(token));
            actor = requestId == null ? null : organization.actorRequests.get(requestId);
            if (actor == null || !actor.approved()) {
                throw new Refusal(401, "ACTOR_NOT_APPROVED", "승인된 담당자만 실탄 업무를 할 수 있습니다.");
            }
            if (!actor.deviceId.equals(device.deviceId)) {
                throw new Refusal(403, "ACTOR_DEVICE_MISMATCH", "다른 휴대폰에서 만든 담당자 요청입니다.");
            }
            ledger = ledger(organization.id);
            // Operators are keyed by principal id. switchOperator replaces the entry, so the same
            // principal's next Caller resolves to a new operator.
            operator = ledger.operators.computeIfAbsent(actor.principalId, key -> new Operator(actor.principalName));
        }

        void expectQueryScope(StubCall call) {
            expectScope(call.queryText("expectedOrganizationId"), call.queryText("expectedAuthorityId"));
        }

        void expectScope(String organizationId, String authorityId) {
            if (!organization.id.equals(organizationId) || !organization.authorityId.equals(authorityId)) {
                throw new Refusal(409, "AUTHORITY_MISMATCH", "요청한 조직·원장이 이 서버와 다릅니다.");
            }
        }

        /** The checks every command body shares: scope, principal, link and role versions of its position. */
        String expectCommand(Map<String, Object> body, Set<String> keys) {
            if (!body.keySet().equals(keys)) throw new Refusal(400, "INVALID_REQUEST", "요청 본문의 항목이 올바르지 않습니다.");
            expectScope(StubCall.text(body, "expectedOrganizationId"), StubCall.text(body, "expectedAuthorityId"));
            if (!actor.principalId.equals(StubCall.text(body, "principalId"))) {
                throw new Refusal(403, "PRINCIPAL_MISMATCH", "현재 담당자와 다른 요청입니다.");
            }
            String positionId = StubCall.text(body, "expectedPositionId");
            if (!ledger.positions.containsKey(positionId)) {
                throw new Refusal(403, "POSITION_NOT_ASSIGNED", "담당하지 않은 거점입니다.");
            }
            // This stub keeps no version history. It accepts only 1 for linkVersion and
            // roleVersion, and it reports 1 wherever a version is returned.
            if (StubCall.whole(body, "linkVersion") != 1L || StubCall.whole(body, "roleVersion") != 1L) {
                throw new Refusal(409, "VERSION_CHANGED", "담당자·거점 권한이 바뀌었습니다. 새로고침해 주세요.");
            }
            return positionId;
        }

        Map<String, Object> historyAccess() {
            List<Object> roles = new ArrayList<>();
            for (String positionId : ledger.positions.keySet()) roles.add(Json.object("positionId", positionId, "version", 1L));
            return Json.object(
                "principalId", actor.principalId,
                "deviceId", device.deviceId,
                "operatorId", operator.id,
                "roles", roles,
                "principalVersion", 1L,
                "actorSessionId", actor.actorSessionId,
                "operatorVersion", 1L,
                "linkVersion", 1L);
        }

        Map<String, Object> scoped(Object... rest) {
            Map<String, Object> value = Json.object(
                "schemaVersion", 1L,
                "organizationId", organization.id,
                "authorityId", organization.authorityId,
                "mobile", historyAccess());
            value.putAll(Json.object(rest));
            return value;
        }

        /** The answer after a command was carried out, or a lost answer when a test asked for one. */
        Object answer(Object value) {
            // The command has already been stored when this 504 is thrown, so a retry or a
            // reconcile finds the stored operation or result. The flag is cleared first, so only
            // one answer is lost.
            if (ledger.loseNextAnswer) {
                ledger.loseNextAnswer = false;
                throw new Refusal(504, "UPSTREAM_TIMEOUT", "서버 응답을 받지 못했습니다.");
            }
            return value;
        }
    }

    // --- field workspace (37) ---

    Object fieldWorkspace(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        caller.expectQueryScope(call);
        Ledger ledger = caller.ledger;
        List<Object> locations = new ArrayList<>();
        for (Map.Entry<String, String> position : ledger.positions.entrySet()) {
            locations.add(Json.object("locationId", position.getKey(), "label", position.getValue(), "roleVersion", 1L));
        }
        List<Object> lots = new ArrayList<>();
        List<Object> holds = new ArrayList<>();
        for (Lot lot : ledger.lots.values()) {
            List<Object> positions = new ArrayList<>();
            for (String positionId : ledger.positions.keySet()) {
                long quantity = lot.at(positionId).size();
                boolean held = held(ledger, lot.lotId, positionId);
                if (held) holds.add(Json.object("lotId", lot.lotId, "positionId", positionId));
                positions.add(Json.object("positionId", positionId, "quantity", quantity, "held", held ? quantity : 0L));
            }
            lots.add(Json.object("lotId", lot.lotId, "description", lot.description, "lotNumber", lot.lotNumber,
                "caliber", lot.caliber, "positions", positions));
        }
        List<Operation> pending = new ArrayList<>();
        for (Operation operation : ledger.operations.values()) {
            if ("PENDING".equals(operation.status) && operation.requester == caller.operator) pending.add(operation);
        }
        List<Object> operations = new ArrayList<>();
        List<Object> pendingLocations = new ArrayList<>();
        // Only the first 8 of the caller's own pending operations are listed. hasMore reports
        // whether more were left out.
        for (Operation operation : pending.subList(0, Math.min(8, pending.size()))) {
            operations.add(Json.object("operationId", operation.id, "status", "PENDING",
                "requestedBy", Json.object("id", operation.requester.id), "action", operation.action));
            pendingLocations.add(Json.object("operationId", operation.id, "positionId", operation.positionId));
        }
        long now = state.now();
        return Json.object(
            "schemaVersion", 1L,
            "organizationId", caller.organization.id,
            "authorityId", caller.organization.authorityId,
            "principalId", caller.actor.principalId,
            "actorSessionId", caller.actor.actorSessionId,
            "operator", Json.object("role", "ADMIN", "id", caller.operator.id,
                "displayName", caller.operator.displayName, "version", 1L),
            "serverNowEpochMs", now,
            "linkVersion", 1L,
            "locations", locations,
            "lots", lots,
            "holds", holds,
            "issues", List.of(),
            "view", "MOBILE_WORKSPACE",
            "historyAccess", caller.historyAccess(),
            "principalVersion", 1L,
            "pendingPage", Json.object("total", (long) pending.size(), "returned", (long) operations.size(),
                "hasMore", pending.size() > operations.size(), "snapshotAtEpochMs", now),
            "operations", operations,
            "caseView", "PAGED",
            "discrepancies", List.of(),
            "pendingLocations", pendingLocations,
            "issueView", "PAGED");
    }

    // --- approval requests (48-51) ---

    Object propose(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        Map<String, Object> body = call.body();
        String positionId = caller.expectCommand(body, PROPOSE_KEYS);
        String commandId = uuid(body, "commandId");
        Operation existing = caller.ledger.operations.get(commandId);
        if (existing != null) {
            if (!Json.write(existing.request).equals(Json.write(body))) {
                throw new Refusal(409, "COMMAND_CONFLICT", "같은 요청 번호로 다른 원문이 왔습니다.");
            }
            return caller.answer(operationJson(existing));
        }
        if (caller.ledger.closedCommands.contains(commandId)) {
            throw new Refusal(409, "COMMAND_CLOSED", "미접수로 닫힌 요청입니다. 같은 원문은 실행되지 않습니다.");
        }
        Operation operation = newOperation(state, caller, body, positionId, commandId);
        caller.ledger.operations.put(commandId, operation);
        return caller.answer(operationJson(operation));
    }

    Object command(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        caller.expectQueryScope(call);
        Operation operation = caller.ledger.operations.get(call.queryText("commandId"));
        if (operation == null || !operation.principalId.equals(caller.actor.principalId)) {
            throw new Refusal(404, "AMMUNITION_COMMAND_NOT_FOUND", "서버에 없는 요청입니다.");
        }
        return operationJson(operation);
    }

    Object reconcile(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        Map<String, Object> body = call.body();
        String positionId = caller.expectCommand(body, PROPOSE_KEYS);
        String commandId = uuid(body, "commandId");
        Operation operation = caller.ledger.operations.get(commandId);
        if (operation != null) {
            if (!Json.write(operation.request).equals(Json.write(body))) {
                throw new Refusal(409, "COMMAND_CONFLICT", "같은 요청 번호로 다른 원문이 왔습니다.");
            }
            return caller.answer(operationJson(operation));
        }
        caller.ledger.closedCommands.add(commandId);
        return caller.answer(Json.object(
            "schemaVersion", 1L,
            "status", "NOT_ACCEPTED",
            "operationId", commandId,
            "organizationId", caller.organization.id,
            "authorityId", caller.organization.authorityId,
            "principalId", caller.actor.principalId,
            "deviceId", caller.device.deviceId,
            "positionId", positionId,
            "originalRequest", body,
            "closedAtEpochMs", state.now()));
    }

    Object cancel(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        Map<String, Object> body = call.body();
        String positionId = caller.expectCommand(body, CANCEL_KEYS);
        uuid(body, "commandId");
        if (!Boolean.TRUE.equals(body.get("physicalCountConfirmed"))) throw StubCall.invalid("physicalCountConfirmed");
        Operation operation = caller.ledger.operations.get(StubCall.text(body, "operationId"));
        if (operation == null || operation.requester != caller.operator || !operation.positionId.equals(positionId)) {
            throw new Refusal(404, "AMMUNITION_COMMAND_NOT_FOUND", "취소할 본인의 요청을 찾지 못했습니다.");
        }
        if ("PENDING".equals(operation.status)) {
            operation.status = "CANCELLED";
            operation.approver = caller.operator;
            operation.resolvedAt = state.now();
            Unit unit = censusUnit(caller.ledger, operation);
            if (unit != null) unit.pendingOperationId = null;
        }
        return caller.answer(operationJson(operation));
    }

    private Operation newOperation(StubState state, Caller caller, Map<String, Object> body, String positionId,
            String commandId) {
        Map<String, Object> action = StubCall.child(body, "action");
        String kind = StubCall.text(action, "kind");
        if (!KINDS.contains(kind)) throw StubCall.invalid("action.kind");
        String reason = StubCall.text(action, "reason");
        if (reason.length() > 200) throw StubCall.invalid("action.reason");
        Ledger ledger = caller.ledger;
        List<Item> items = new ArrayList<>();
        Long systemQuantity = null;
        Long difference = null;
        switch (kind) {
            case "RECEIVE": {
                for (Object value : StubCall.list(action, "items")) {
                    @SuppressWarnings("unchecked") Map<String, Object> item = (Map<String, Object>) value;
                    items.add(new Item(StubCall.text(item, "assetId"), StubCall.text(item, "trackingCode")));
                }
                if (items.isEmpty() || items.size() > 1000) throw StubCall.invalid("action.items");
                if (!positionId.equals(StubCall.text(action, "positionId"))) throw StubCall.invalid("action.positionId");
                StubCall.text(StubCall.child(action, "lot"), "lotId");
                break;
            }
            case "ISSUE": {
                long quantity = quantity(action);
                Lot lot = lot(ledger, StubCall.text(action, "lotId"));
                List<Item> available = available(ledger, lot, positionId);
                if (available.size() < quantity) {
                    throw new Refusal(409, "INSUFFICIENT_STOCK",
                        "가용 재고 " + available.size() + "발보다 많은 " + quantity + "발은 불출할 수 없습니다.");
                }
                items.addAll(available.subList(0, (int) quantity));
                StubCall.text(action, "recipient");
                StubCall.text(action, "issueId");
                break;
            }
            case "USE":
            case "RETURN":
            case "LOSS": {
                long quantity = quantity(action);
                Issue issue = ledger.issues.get(StubCall.text(action, "issueId"));
                if (issue == null || !issue.positionId.equals(positionId)) {
                    throw new Refusal(404, "ISSUE_NOT_FOUND", "처리할 불출 기록을 찾지 못했습니다.");
                }
                if (issue.outstanding.size() < quantity) {
                    throw new Refusal(409, "ISSUE_OUTSTANDING_EXCEEDED", "미처리 수량보다 많이 처리할 수 없습니다.");
                }
                items.addAll(issue.outstanding.subList(0, (int) quantity));
                break;
            }
            default: {
                long counted = StubCall.whole(action, "countedQuantity");
                if (counted < 0 || counted > 5000) throw StubCall.invalid("action.countedQuantity");
                Lot lot = lot(ledger, StubCall.text(action, "lotId"));
                if (action.containsKey("workUnit")) {
                    Map<String, Object> work = StubCall.child(action, "workUnit");
                    Census census = ledger.censuses.get(StubCall.text(work, "sessionId"));
                    long number = StubCall.whole(work, "unitNumber");
                    if (census == null || !"COUNTING".equals(census.status) || number < 1 || number > census.units.size()
                            || !census.lotId.equals(lot.lotId) || !census.positionId.equals(positionId)) {
                        throw new Refusal(409, "CENSUS_UNIT_NOT_COUNTING", "실사 단위를 수량 입력할 수 없는 상태입니다.");
                    }
                    Unit unit = census.units.get((int) number - 1);
                    if (unit.count != null || unit.pendingOperationId != null) {
                        throw new Refusal(409, "CENSUS_UNIT_TAKEN", "이미 수량을 요청한 실사 단위입니다.");
                    }
                    unit.pendingOperationId = commandId;
                    items.addAll(unit.items);
                } else {
                    items.addAll(lot.at(positionId));
                }
                systemQuantity = (long) items.size();
                difference = counted - items.size();
                break;
            }
        }
        long now = state.now();
        return new Operation(commandId, body, positionId, caller.operator, caller.actor.principalId,
            caller.device.deviceId, items, systemQuantity, difference, now);
    }

    private static long quantity(Map<String, Object> action) {
        long quantity = StubCall.whole(action, "quantity");
        if (quantity < 1 || quantity > 1000) throw StubCall.invalid("action.quantity");
        return quantity;
    }

    private static Lot lot(Ledger ledger, String lotId) {
        Lot lot = ledger.lots.get(lotId);
        if (lot == null) throw new Refusal(404, "LOT_NOT_FOUND", "알 수 없는 제조 로트입니다.");
        return lot;
    }

    /** Stock at a position less what pending issues already hold. */
    private static List<Item> available(Ledger ledger, Lot lot, String positionId) {
        List<Item> free = new ArrayList<>(lot.at(positionId));
        for (Operation operation : ledger.operations.values()) {
            if ("PENDING".equals(operation.status) && "ISSUE".equals(operation.kind)) free.removeAll(operation.items);
        }
        return free;
    }

    /** An open discrepancy case holds its lot at its position until it is closed. */
    private static boolean held(Ledger ledger, String lotId, String positionId) {
        for (Case opened : ledger.cases.values()) {
            if ("OPEN".equals(opened.status) && opened.lotId.equals(lotId) && opened.positionId.equals(positionId)) return true;
        }
        return false;
    }

    private static Unit censusUnit(Ledger ledger, Operation operation) {
        if (!"STOCKTAKE".equals(operation.kind) || !operation.action.containsKey("workUnit")) return null;
        Map<String, Object> work = StubCall.child(operation.action, "workUnit");
        Census census = ledger.censuses.get(StubCall.text(work, "sessionId"));
        return census == null ? null : census.units.get((int) StubCall.whole(work, "unitNumber") - 1);
    }

    private static Map<String, Object> operationJson(Operation operation) {
        List<Object> ids = new ArrayList<>();
        for (Item item : operation.items) ids.add(item.assetId);
        return Json.object(
            "operationId", operation.id,
            "requestedBy", Json.object("id", operation.requester.id),
            "action", operation.action,
            "requestedFrom", Json.object("channel", "MOBILE", "principalId", operation.principalId,
                "deviceId", operation.deviceId, "positionId", operation.positionId,
                "linkVersion", StubCall.whole(operation.request, "linkVersion"),
                "roleVersion", StubCall.whole(operation.request, "roleVersion")),
            "itemAssetIds", ids,
            "systemQuantity", operation.systemQuantity,
            "difference", operation.difference,
            "status", operation.status,
            "approvedBy", operation.approver == null ? null : Json.object("id", operation.approver.id),
            "resolvedAtEpochMs", operation.resolvedAt,
            "createdAtEpochMs", operation.createdAt,
            "expiresAtEpochMs", operation.createdAt + APPROVAL_WINDOW_MS);
    }

    // --- an approver's decision (TrackingStub.approveAmmunitionOperation) ---

    void approve(StubState state, String organizationId, String operationId) {
        Ledger ledger = ledger(organizationId);
        Operation operation = ledger.operations.get(operationId);
        if (operation == null) throw new IllegalArgumentException("unknown ammunition operation " + operationId);
        if (!"PENDING".equals(operation.status)) throw new IllegalStateException("operation is " + operation.status);
        long now = state.now();
        Map<String, Object> action = operation.action;
        switch (operation.kind) {
            case "RECEIVE": {
                Map<String, Object> lotJson = StubCall.child(action, "lot");
                String lotId = StubCall.text(lotJson, "lotId");
                Lot lot = ledger.lots.get(lotId);
                if (lot == null) {
                    lot = new Lot(lotId, StubCall.optionalText(lotJson, "sku") == null ? lotId : StubCall.text(lotJson, "sku"),
                        StubCall.text(lotJson, "description"), StubCall.text(lotJson, "lotNumber"), StubCall.text(lotJson, "caliber"));
                    ledger.lots.put(lotId, lot);
                }
                lot.at(operation.positionId).addAll(operation.items);
                break;
            }
            case "ISSUE": {
                Lot lot = lot(ledger, StubCall.text(action, "lotId"));
                if (!lot.at(operation.positionId).containsAll(operation.items)) {
                    throw new IllegalStateException("stock changed since the issue was requested");
                }
                lot.at(operation.positionId).removeAll(operation.items);
                operation.approver = ledger.approver;
                Issue issue = new Issue(operation, operation.items, now);
                ledger.issues.put(issue.issueId, issue);
                break;
            }
            case "USE":
            case "RETURN":
            case "LOSS": {
                Issue issue = ledger.issues.get(StubCall.text(action, "issueId"));
                issue.outstanding.removeAll(operation.items);
                if ("USE".equals(operation.kind)) issue.used += operation.items.size();
                if ("LOSS".equals(operation.kind)) issue.loss += operation.items.size();
                if ("RETURN".equals(operation.kind)) {
                    issue.returned += operation.items.size();
                    lot(ledger, issue.lotId).at(issue.positionId).addAll(operation.items);
                }
                break;
            }
            default: {
                Unit unit = censusUnit(ledger, operation);
                long counted = StubCall.whole(action, "countedQuantity");
                if (unit != null) {
                    unit.pendingOperationId = null;
                    unit.count = Json.object("operationId", operation.id, "countedQuantity", counted,
                        "difference", operation.difference, "caseResolved", operation.difference == 0L);
                    Census census = ledger.censuses.get(StubCall.text(StubCall.child(action, "workUnit"), "sessionId"));
                    settle(census);
                } else if (operation.difference != 0L) {
                    Case opened = new Case(StubCall.text(action, "lotId"), operation.positionId, operation.items, counted,
                        operation.requester, now, StubCall.text(action, "reason"));
                    ledger.cases.put(opened.caseId, opened);
                }
                break;
            }
        }
        // Approval takes effect at once and always credits the ledger's single fixed approver.
        // Nothing in the calls above can reject or expire an operation.
        operation.status = "APPROVED";
        operation.approver = ledger.approver;
        operation.resolvedAt = now;
    }

    // --- operation history (46, 47) ---

    Object operations(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        caller.expectQueryScope(call);
        String kind = call.queryText("kind");
        String status = call.queryText("status");
        String q = call.query.getOrDefault("q", "");
        List<Object> rows = new ArrayList<>();
        List<Operation> newestFirst = new ArrayList<>(caller.ledger.operations.values());
        java.util.Collections.reverse(newestFirst);
        for (Operation operation : newestFirst) {
            boolean own = operation.requester == caller.operator;
            if (!own && !"APPROVED".equals(operation.status)) continue;
            if (!"ALL".equals(kind) && !kind.equals(operation.kind)) continue;
            if (!"ALL".equals(status) && !status.equals(operation.status)) continue;
            String description = description(caller.ledger, operation);
            String reason = StubCall.text(operation.action, "reason");
            if (!q.isEmpty() && !(operation.id.contains(q) || description.contains(q) || reason.contains(q))) continue;
            if (rows.size() == 25) break;
            rows.add(Json.object(
                "operationId", operation.id,
                "kind", operation.kind,
                "status", operation.status,
                "positionId", operation.positionId,
                "requestedBy", person(operation.requester),
                "approvedBy", operation.approver == null || "PENDING".equals(operation.status) ? null : person(operation.approver),
                "description", description,
                "reason", reason,
                "quantity", operation.quantity(),
                "createdAtEpochMs", operation.createdAt,
                "expiresAtEpochMs", operation.createdAt + APPROVAL_WINDOW_MS,
                "resolvedAtEpochMs", operation.resolvedAt));
        }
        return withAll(caller.scoped(), page(state, rows.size(), "OPERATION_HISTORY"),
            Json.object("filters", Json.object("kind", kind, "status", status, "q", q), "rows", rows));
    }

    Object operation(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        caller.expectQueryScope(call);
        Operation operation = caller.ledger.operations.get(call.queryText("operationId"));
        if (operation == null || (operation.requester != caller.operator && !"APPROVED".equals(operation.status))) {
            throw new Refusal(404, "OPERATION_NOT_FOUND", "처리 이력을 찾지 못했습니다.");
        }
        List<Object> ids = new ArrayList<>();
        for (Item item : operation.items) ids.add(item.assetId);
        return withAll(caller.scoped(), Json.object(
            "view", "CURRENT_OPERATION",
            "positionId", operation.positionId,
            "operation", Json.object(
                "operationId", operation.id,
                "status", operation.status,
                "action", operation.action,
                "requestedBy", person(operation.requester),
                "approvedBy", operation.approver == null || "PENDING".equals(operation.status) ? null : person(operation.approver),
                "itemAssetIds", ids,
                "createdAtEpochMs", operation.createdAt,
                "expiresAtEpochMs", operation.createdAt + APPROVAL_WINDOW_MS),
            "readAtEpochMs", state.now()));
    }

    private static String description(Ledger ledger, Operation operation) {
        if (operation.action.containsKey("lot")) return StubCall.text(StubCall.child(operation.action, "lot"), "description");
        String lotId = StubCall.optionalText(operation.action, "lotId");
        if (lotId == null) {
            Issue issue = ledger.issues.get(StubCall.optionalText(operation.action, "issueId"));
            lotId = issue == null ? null : issue.lotId;
        }
        Lot lot = lotId == null ? null : ledger.lots.get(lotId);
        return lot == null ? ammunitionLabel(operation.kind) : lot.description;
    }

    private static String ammunitionLabel(String kind) {
        switch (kind) {
            case "RECEIVE": return "입고";
            case "ISSUE": return "불출";
            case "USE": return "사용";
            case "RETURN": return "반납";
            case "LOSS": return "분실 기록";
            default: return "실사";
        }
    }

    private static Map<String, Object> person(Operator operator) {
        return Json.object("id", operator.id, "displayName", operator.displayName);
    }

    /** One page: every list here fits on it, so there is no next cursor. */
    private static Map<String, Object> page(StubState state, int size, String view) {
        long now = state.now();
        return Json.object(
            "view", view,
            "limit", 25L,
            "totalMatching", (long) size,
            "nextCursor", null,
            "hasMore", false,
            "snapshotAtEpochMs", now,
            "firstCursor", "first." + StubState.sha256Hex(view + now),
            "readAtEpochMs", now);
    }

    @SafeVarargs
    private static Map<String, Object> withAll(Map<String, Object>... parts) {
        Map<String, Object> value = new LinkedHashMap<>();
        for (Map<String, Object> part : parts) value.putAll(part);
        return value;
    }

    // --- issues (38, 39) ---

    Object issues(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        caller.expectQueryScope(call);
        String status = call.queryText("status");
        String q = call.query.getOrDefault("q", "");
        List<Object> rows = new ArrayList<>();
        for (Issue issue : caller.ledger.issues.values()) {
            String issueStatus = issue.outstanding.isEmpty() ? "CLOSED" : "OPEN";
            if (!"ALL".equals(status) && !status.equals(issueStatus)) continue;
            Lot lot = caller.ledger.lots.get(issue.lotId);
            if (!q.isEmpty() && !(issue.recipient.contains(q) || issue.issueId.contains(q)
                || issue.lotId.contains(q) || lot.lotNumber.contains(q))) continue;
            if (rows.size() < 25) rows.add(issueRow(caller.ledger, issue));
        }
        return withAll(caller.scoped(), page(state, rows.size(), "ISSUE_HISTORY"),
            Json.object("filters", Json.object("status", status, "q", q), "rows", rows));
    }

    Object issue(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        caller.expectQueryScope(call);
        Issue issue = caller.ledger.issues.get(call.queryText("issueId"));
        if (issue == null) throw new Refusal(404, "ISSUE_NOT_FOUND", "불출 기록을 찾지 못했습니다.");
        List<Object> ids = new ArrayList<>();
        for (Item item : issue.original) ids.add(item.assetId);
        return withAll(caller.scoped(), Json.object("view", "CURRENT_ISSUE", "summary", issueRow(caller.ledger, issue),
            "originalItemAssetIds", ids, "readAtEpochMs", state.now()));
    }

    private Map<String, Object> issueRow(Ledger ledger, Issue issue) {
        Lot lot = ledger.lots.get(issue.lotId);
        return Json.object(
            "issueId", issue.issueId,
            "operationId", issue.operationId,
            "lotId", issue.lotId,
            "lotLabel", lot.description,
            "lotNumber", lot.lotNumber,
            "positionId", issue.positionId,
            "positionLabel", ledger.positions.get(issue.positionId),
            "recipient", issue.recipient,
            "reason", issue.reason,
            "issued", (long) issue.original.size(),
            "outstanding", (long) issue.outstanding.size(),
            "used", issue.used,
            "returned", issue.returned,
            "loss", issue.loss,
            "recovered", 0L,
            "status", issue.outstanding.isEmpty() ? "CLOSED" : "OPEN",
            "requestedBy", person(issue.requester),
            "approvedBy", person(issue.approver),
            "createdAtEpochMs", issue.createdAt,
            "approvedAtEpochMs", issue.approvedAt);
    }

    // --- cases and notes (40-45) ---

    Object cases(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        caller.expectQueryScope(call);
        String status = call.queryText("status");
        String q = call.query.getOrDefault("q", "");
        List<Object> rows = new ArrayList<>();
        for (Case opened : caller.ledger.cases.values()) {
            if (!"ALL".equals(status) && !status.equals(opened.status)) continue;
            // The field reads "조사 품목·로트·거점·번호 검색": item, lot, position, case number, and the reason.
            Map<String, Object> row = caseRow(caller.ledger, opened);
            boolean found = q.isEmpty();
            for (String field : List.of("lotLabel", "sku", "lotId", "lotNumber", "positionId", "positionLabel", "caseId", "reason")) {
                found |= String.valueOf(row.get(field)).contains(q);
            }
            if (found && rows.size() < 25) rows.add(row);
        }
        return withAll(caller.scoped(), page(state, rows.size(), "CASE_HISTORY"),
            Json.object("filters", Json.object("status", status, "q", q), "rows", rows));
    }

    Object caseDetail(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        caller.expectQueryScope(call);
        Case opened = knownCase(caller.ledger, call.queryText("caseId"));
        List<Object> ids = new ArrayList<>();
        for (Item item : opened.items) ids.add(item.assetId);
        return withAll(caller.scoped(), Json.object("view", "CURRENT_CASE", "summary", caseRow(caller.ledger, opened),
            "originalItemAssetIds", ids, "readAtEpochMs", state.now()));
    }

    Object caseNotes(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        caller.expectQueryScope(call);
        Case opened = knownCase(caller.ledger, call.queryText("caseId"));
        List<Object> notes = new ArrayList<>(opened.notes.subList(0, Math.min(25, opened.notes.size())));
        Map<String, Object> page = page(state, notes.size(), "CASE_NOTES");
        page.put("totalMatching", (long) opened.notes.size());
        return withAll(caller.scoped(), page, Json.object("caseId", opened.caseId, "notes", notes));
    }

    Object caseNoteSubmit(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        Map<String, Object> body = call.body();
        String positionId = caller.expectCommand(body, NOTE_KEYS);
        String commandId = uuid(body, "commandId");
        Map<String, Object> known = caller.ledger.noteResults.get(commandId);
        if (known != null) return caller.answer(sameOriginal(known, body));
        Case opened = knownCase(caller.ledger, StubCall.text(body, "caseId"));
        String note = StubCall.text(body, "note");
        if (note.length() > 200 || !"OPEN".equals(opened.status) || !opened.positionId.equals(positionId)) {
            throw new Refusal(409, "CASE_NOTE_REFUSED", "이 조사에는 노트를 남길 수 없습니다.");
        }
        Map<String, Object> receipt = Json.object("commandId", commandId, "caseId", opened.caseId, "note", note,
            "author", person(caller.operator), "createdAtEpochMs", state.now());
        opened.notes.add(receipt);
        Map<String, Object> result = noteResult(caller, body, positionId, "ACCEPTED_NOTE");
        result.put("receipt", receipt);
        caller.ledger.noteResults.put(commandId, result);
        return caller.answer(result);
    }

    Object caseNoteResult(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        caller.expectQueryScope(call);
        Map<String, Object> result = caller.ledger.noteResults.get(call.queryText("commandId"));
        if (result == null) throw new Refusal(404, "CASE_NOTE_COMMAND_NOT_FOUND", "서버에 없는 조사 노트입니다.");
        return result;
    }

    Object caseNoteReconcile(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        Map<String, Object> body = call.body();
        String positionId = caller.expectCommand(body, NOTE_KEYS);
        String commandId = uuid(body, "commandId");
        Map<String, Object> known = caller.ledger.noteResults.get(commandId);
        if (known != null) return caller.answer(sameOriginal(known, body));
        Map<String, Object> result = noteResult(caller, body, positionId, "NOT_ACCEPTED_NOTE");
        result.put("closedAtEpochMs", state.now());
        caller.ledger.noteResults.put(commandId, result);
        return caller.answer(result);
    }

    private static Map<String, Object> noteResult(Caller caller, Map<String, Object> body, String positionId, String status) {
        return Json.object(
            "schemaVersion", 1L,
            "status", status,
            "commandId", StubCall.text(body, "commandId"),
            "organizationId", caller.organization.id,
            "authorityId", caller.organization.authorityId,
            "principalId", caller.actor.principalId,
            "deviceId", caller.device.deviceId,
            "positionId", positionId,
            "originalRequest", body);
    }

    private static Map<String, Object> sameOriginal(Map<String, Object> known, Map<String, Object> body) {
        if (!Json.write(known.get("originalRequest")).equals(Json.write(body))) {
            throw new Refusal(409, "COMMAND_CONFLICT", "같은 명령 번호로 다른 원문이 왔습니다.");
        }
        return known;
    }

    private static Case knownCase(Ledger ledger, String caseId) {
        Case opened = ledger.cases.get(caseId);
        if (opened == null) throw new Refusal(404, "CASE_NOT_FOUND", "차이 조사를 찾지 못했습니다.");
        return opened;
    }

    private Map<String, Object> caseRow(Ledger ledger, Case opened) {
        Lot lot = ledger.lots.get(opened.lotId);
        long difference = opened.counted - opened.system;
        return Json.object(
            "caseId", opened.caseId,
            "lotId", opened.lotId,
            "lotLabel", lot.description,
            "lotNumber", lot.lotNumber,
            "sku", lot.sku,
            "positionId", opened.positionId,
            "positionLabel", ledger.positions.get(opened.positionId),
            "systemQuantity", opened.system,
            "countedQuantity", opened.counted,
            "difference", difference,
            "remainingDifference", "RESOLVED".equals(opened.status) ? 0L : difference,
            "status", opened.status,
            "openedBy", person(opened.openedBy),
            "openedAtEpochMs", opened.openedAt,
            "reason", opened.reason,
            "notesTotal", (long) opened.notes.size(),
            "correctionsTotal", 0L);
    }

    /** A discrepancy case opened by an earlier stocktake (TrackingStub.openAmmunitionCase). */
    String openCase(StubState state, String organizationId, String lotId, String positionId, long counted, String reason) {
        Ledger ledger = ledger(organizationId);
        Lot lot = lot(ledger, lotId);
        Case opened = new Case(lotId, positionId, lot.at(positionId), counted, ledger.approver, state.now(), reason);
        ledger.cases.put(opened.caseId, opened);
        return opened.caseId;
    }

    /** The case is closed: nothing remains of its difference and its lot is no longer held (TrackingStub.resolveAmmunitionCase). */
    void resolveCase(String organizationId, String caseId) {
        knownCase(ledger(organizationId), caseId).status = "RESOLVED";
    }

    // --- census (52-57) ---

    Object censuses(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        caller.expectQueryScope(call);
        boolean all = "ALL".equals(call.queryText("status"));
        List<Object> rows = new ArrayList<>();
        List<Object> labels = new ArrayList<>();
        List<Census> newestFirst = new ArrayList<>(caller.ledger.censuses.values());
        java.util.Collections.reverse(newestFirst);
        for (Census census : newestFirst) {
            if (!all && ("COMPLETE".equals(census.status) || "ABORTED".equals(census.status))) continue;
            if (rows.size() == 25) break;
            rows.add(censusJson(census));
            labels.add(label(caller.ledger, census));
        }
        // canEnd is always true and nextBefore is always null. The census-end command still
        // refuses the operator who started the census.
        return withAll(caller.scoped(), Json.object("censusAccess", Json.object("canEnd", true), "labels", labels,
            "rows", rows, "nextBefore", null));
    }

    Object census(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        caller.expectQueryScope(call);
        Census census = knownCensus(caller.ledger, call.queryText("sessionId"));
        long after = Long.parseLong(call.query.getOrDefault("afterUnit", "0"));
        List<Object> units = new ArrayList<>();
        for (Unit unit : census.units) {
            if (unit.number > after && units.size() < 25) units.add(unitJson(census, unit, false));
        }
        return withAll(caller.scoped(), Json.object("censusAccess", Json.object("canEnd", true),
            "labels", List.of(label(caller.ledger, census)), "census", censusJson(census), "units", units,
            "nextAfterUnit", null));
    }

    Object censusUnit(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        caller.expectQueryScope(call);
        Census census = knownCensus(caller.ledger, call.queryText("sessionId"));
        int number = Integer.parseInt(call.queryText("unitNumber"));
        if (number < 1 || number > census.units.size()) throw new Refusal(404, "CENSUS_UNIT_NOT_FOUND", "실사 단위를 찾지 못했습니다.");
        return withAll(caller.scoped(), Json.object("censusAccess", Json.object("canEnd", true),
            "labels", List.of(label(caller.ledger, census)), "census", censusJson(census),
            "unit", unitJson(census, census.units.get(number - 1), true)));
    }

    Object censusSubmit(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        Map<String, Object> body = call.body();
        String positionId = caller.expectCommand(body, CENSUS_KEYS);
        String commandId = uuid(body, "commandId");
        if (!caller.operator.id.equals(StubCall.text(body, "operatorId"))) {
            throw new Refusal(403, "OPERATOR_MISMATCH", "현재 운영자와 다른 실사 명령입니다.");
        }
        Map<String, Object> known = caller.ledger.censusResults.get(commandId);
        if (known != null) return caller.answer(sameOriginal(known, body));
        Map<String, Object> original = StubCall.child(body, "original");
        String path = StubCall.text(original, "path");
        Map<String, Object> inner = StubCall.child(original, "body");
        caller.expectScope(StubCall.text(inner, "expectedOrganizationId"), StubCall.text(inner, "expectedAuthorityId"));
        if (!commandId.equals(StubCall.text(inner, "commandId"))) throw StubCall.invalid("original.body.commandId");
        Object receipt;
        long now = state.now();
        switch (path) {
            case "census-start": {
                Lot lot = lot(caller.ledger, StubCall.text(inner, "lotId"));
                if (!positionId.equals(StubCall.text(inner, "positionId"))) throw StubCall.invalid("original.body.positionId");
                for (Census open : caller.ledger.censuses.values()) {
                    if (open.lotId.equals(lot.lotId) && open.positionId.equals(positionId)
                            && !"COMPLETE".equals(open.status) && !"ABORTED".equals(open.status)) {
                        throw new Refusal(409, "CENSUS_ALREADY_OPEN", "이 로트·거점의 전체 실사가 이미 열려 있습니다.");
                    }
                }
                Census census = new Census(commandId, caller.organization.id, caller.organization.authorityId,
                    lot.lotId, positionId, StubCall.text(inner, "reason"), caller.operator, now, lot.at(positionId));
                caller.ledger.censuses.put(commandId, census);
                receipt = censusJson(census);
                break;
            }
            case "census-capture": {
                Census census = knownCensus(caller.ledger, StubCall.text(inner, "sessionId"));
                long after = StubCall.whole(inner, "afterUnit");
                if (!"CAPTURING".equals(census.status) || after != census.units.size()) {
                    throw new Refusal(409, "CENSUS_NOT_CAPTURING", "준비할 실사 범위가 없습니다.");
                }
                int from = (int) census.captured();
                // For example, with 2500 system items and 2000 already captured, from is 2000 and
                // to is 2500. That last unit makes captured equal 2500, so the status turns to
                // COUNTING.
                int to = Math.min(census.system.size(), from + UNIT_SIZE);
                Unit unit = new Unit(census.units.size() + 1, new ArrayList<>(census.system.subList(from, to)));
                census.units.add(unit);
                if (census.captured() == census.system.size()) census.status = "COUNTING";
                receipt = Json.object("commandId", commandId, "census", censusJson(census), "unit", unitJson(census, unit, true));
                break;
            }
            case "census-end": {
                Census census = knownCensus(caller.ledger, StubCall.text(inner, "sessionId"));
                String outcome = StubCall.text(inner, "outcome");
                if (!Boolean.TRUE.equals(inner.get("physicalCountConfirmed"))) throw StubCall.invalid("physicalCountConfirmed");
                if (census.startedBy == caller.operator) {
                    throw new Refusal(403, "CENSUS_SAME_OPERATOR", "실사를 시작한 사람과 다른 책임자가 마감해야 합니다.");
                }
                boolean complete = "COMPLETE".equals(outcome) && "READY_TO_CLOSE".equals(census.status);
                boolean abort = "ABORT".equals(outcome) && ("CAPTURING".equals(census.status) || "COUNTING".equals(census.status))
                    && approvedUnits(census) == 0 && pendingUnits(census) == 0;
                if (!complete && !abort) throw new Refusal(409, "CENSUS_NOT_CLOSABLE", "지금은 실사를 마감·중단할 수 없습니다.");
                census.status = complete ? "COMPLETE" : "ABORTED";
                census.end = Json.object("commandId", commandId, "operator", person(caller.operator),
                    "reason", StubCall.text(inner, "reason"), "atEpochMs", now);
                receipt = censusJson(census);
                break;
            }
            default:
                throw StubCall.invalid("original.path");
        }
        Map<String, Object> result = censusResult(caller, body, positionId, "ACCEPTED_CENSUS", receipt);
        caller.ledger.censusResults.put(commandId, result);
        return caller.answer(result);
    }

    Object censusResultLookup(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        caller.expectQueryScope(call);
        Map<String, Object> result = caller.ledger.censusResults.get(call.queryText("commandId"));
        if (result == null) throw new Refusal(404, "CENSUS_COMMAND_NOT_FOUND", "서버에 없는 실사 명령입니다.");
        return result;
    }

    Object censusReconcile(StubState state, StubCall call) {
        Caller caller = new Caller(state, call);
        Map<String, Object> root = call.body();
        Map<String, Object> body = StubCall.child(root, "originalRequest");
        Map<String, Object> closure = StubCall.child(root, "closure");
        String positionId = caller.expectCommand(body, CENSUS_KEYS);
        String commandId = uuid(body, "commandId");
        Map<String, Object> known = caller.ledger.censusResults.get(commandId);
        if (known != null) return caller.answer(sameOriginal(known, body));
        if (!Boolean.TRUE.equals(closure.get("confirmedNotAccepted"))) throw StubCall.invalid("closure.confirmedNotAccepted");
        Map<String, Object> receipt = Json.object(
            "schemaVersion", 1L,
            "kind", "CLOSED_NOT_ACCEPTED",
            "organizationId", caller.organization.id,
            "authorityId", caller.organization.authorityId,
            "closureCommandId", uuid(closure, "commandId"),
            "original", StubCall.child(body, "original"),
            "closedBy", Json.object("id", caller.operator.id),
            "closedAtEpochMs", state.now());
        Map<String, Object> result = censusResult(caller, body, positionId, "NOT_ACCEPTED_CENSUS", receipt);
        caller.ledger.censusResults.put(commandId, result);
        return caller.answer(result);
    }

    private static Map<String, Object> censusResult(Caller caller, Map<String, Object> body, String positionId,
            String status, Object receipt) {
        return Json.object(
            "schemaVersion", 1L,
            "status", status,
            "commandId", StubCall.text(body, "commandId"),
            "organizationId", caller.organization.id,
            "authorityId", caller.organization.authorityId,
            "principalId", caller.actor.principalId,
            "deviceId", caller.device.deviceId,
            "positionId", positionId,
            "originalRequest", body,
            "receipt", receipt);
    }

    private static Census knownCensus(Ledger ledger, String sessionId) {
        Census census = ledger.censuses.get(sessionId);
        if (census == null) throw new Refusal(404, "CENSUS_NOT_FOUND", "전체 실사를 찾지 못했습니다.");
        return census;
    }

    private static int approvedUnits(Census census) {
        int count = 0;
        for (Unit unit : census.units) if (unit.count != null) count++;
        return count;
    }

    private static int pendingUnits(Census census) {
        int count = 0;
        for (Unit unit : census.units) if (unit.pendingOperationId != null) count++;
        return count;
    }

    /** Counting ends when every captured unit has an approved count and no difference is left open. */
    private static void settle(Census census) {
        if (!"COUNTING".equals(census.status)) return;
        for (Unit unit : census.units) {
            if (unit.count == null || !Boolean.TRUE.equals(unit.count.get("caseResolved"))) return;
        }
        census.status = "READY_TO_CLOSE";
    }

    private static Map<String, Object> censusJson(Census census) {
        long counted = 0;
        long difference = 0;
        long unresolved = 0;
        for (Unit unit : census.units) {
            if (unit.count == null) continue;
            counted += (Long) unit.count.get("countedQuantity");
            difference += (Long) unit.count.get("difference");
            if (!Boolean.TRUE.equals(unit.count.get("caseResolved"))) unresolved++;
        }
        return Json.object(
            "organizationId", census.organizationId,
            "authorityId", census.authorityId,
            "sessionId", census.sessionId,
            "status", census.status,
            "systemQuantity", (long) census.system.size(),
            "capturedQuantity", census.captured(),
            "unitCount", (long) census.units.size(),
            "approvedUnitCount", (long) approvedUnits(census),
            "unresolvedCaseCount", unresolved,
            "pendingRequestCount", (long) pendingUnits(census),
            "end", census.end,
            "startedBy", person(census.startedBy),
            "lotId", census.lotId,
            "positionId", census.positionId,
            "reason", census.reason,
            "startedAtEpochMs", census.startedAt,
            "approvedCountedQuantity", counted,
            "originalDifference", difference);
    }

    private static Map<String, Object> unitJson(Census census, Unit unit, boolean withItems) {
        Map<String, Object> value = Json.object(
            "sessionId", census.sessionId,
            "unitNumber", (long) unit.number,
            "systemQuantity", (long) unit.items.size(),
            "pendingCount", unit.pendingOperationId == null ? 0L : 1L,
            "pendingOperationId", unit.pendingOperationId,
            "count", unit.count);
        if (withItems) {
            List<Object> items = new ArrayList<>();
            List<Object> ids = new ArrayList<>();
            for (Item item : unit.items) {
                items.add(Json.object("assetId", item.assetId, "trackingCode", item.trackingCode));
                ids.add(item.assetId);
            }
            value.put("items", items);
            value.put("itemAssetIds", ids);
        }
        return value;
    }

    private static Map<String, Object> label(Ledger ledger, Census census) {
        Lot lot = ledger.lots.get(census.lotId);
        return Json.object("sessionId", census.sessionId, "description", lot.description, "lotNumber", lot.lotNumber,
            "caliber", lot.caliber, "positionLabel", ledger.positions.get(census.positionId));
    }

    private static String uuid(Map<String, Object> body, String key) {
        String value = StubCall.text(body, key);
        try {
            // UUID.toString gives the lowercase hyphenated form. An id in any other spelling, such
            // as uppercase, is refused even when it parses.
            if (UUID.fromString(value).toString().equals(value)) return value;
        } catch (IllegalArgumentException ignored) {
            // refused below
        }
        throw StubCall.invalid(key);
    }

    // --- what a test sets up (TrackingStub's ammunition methods) ---

    void position(String organizationId, String positionId, String label) {
        ledger(organizationId).positions.put(positionId, label);
    }

    void lot(String organizationId, String lotId, String sku, String description, String lotNumber, String caliber,
            String positionId, int quantity) {
        Ledger ledger = ledger(organizationId);
        if (!ledger.positions.containsKey(positionId)) throw new IllegalArgumentException("unknown position " + positionId);
        Lot lot = ledger.lots.computeIfAbsent(lotId, key -> new Lot(lotId, sku, description, lotNumber, caliber));
        List<Item> stock = lot.at(positionId);
        for (int i = 0; i < quantity; i++) {
            // Serials continue from the current stock size. For example, lot L1 at P1 that already
            // holds 2 items gets AMMO-L1-P1-3 and TRK-L1-P1-3 next.
            String serial = lotId + "-" + positionId + "-" + (stock.size() + 1);
            stock.add(new Item("AMMO-" + serial, "TRK-" + serial));
        }
    }

    int stock(String organizationId, String lotId, String positionId) {
        Lot lot = ledger(organizationId).lots.get(lotId);
        return lot == null ? 0 : lot.at(positionId).size();
    }

    List<String> pending(String organizationId) {
        List<String> ids = new ArrayList<>();
        for (Operation operation : ledger(organizationId).operations.values()) {
            if ("PENDING".equals(operation.status)) ids.add(operation.id);
        }
        return ids;
    }

    /** The principal's next calls act as another operator (a second person on the same phone). */
    void switchOperator(String organizationId, String principalId, String displayName) {
        ledger(organizationId).operators.put(principalId, new Operator(displayName));
    }

    void loseNextAnswer(String organizationId) {
        ledger(organizationId).loseNextAnswer = true;
    }
}
