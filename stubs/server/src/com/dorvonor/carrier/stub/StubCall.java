// Stand-in (stubs/): one HTTP call to the tracking-server stand-in: its method, path, query, headers and JSON
// body, the typed field reads the endpoints use, and the refusal (HTTP status + {"error":{code,message}}) that
// the app's clients read.
package com.dorvonor.carrier.stub;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class StubCall {
    /** A refusal the stand-in answers with: status plus the error envelope the app's clients parse. */
    static final class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        Refusal(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    final String method;
    final String path;
    final Map<String, String> query;
    private final HttpExchange exchange;
    private final String rawBody;
    private Map<String, Object> body;

    StubCall(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        this.method = exchange.getRequestMethod();
        this.path = exchange.getRequestURI().getRawPath();
        this.query = parseQuery(exchange.getRequestURI().getRawQuery());
        try (InputStream in = exchange.getRequestBody()) {
            byte[] bytes = in.readNBytes(1 << 22);
            this.rawBody = new String(bytes, StandardCharsets.UTF_8);
        }
    }

    String header(String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** The Bearer token of the Authorization header, or a 401 refusal. */
    String bearer() {
        String authorization = header("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ") || authorization.substring(7).isBlank()) {
            throw new Refusal(401, "AUTHENTICATION_REQUIRED", "인증 토큰이 필요합니다.");
        }
        return authorization.substring(7).trim();
    }

    Map<String, Object> body() {
        if (body == null) {
            try {
                body = Json.parseObject(rawBody);
            } catch (IllegalArgumentException e) {
                throw new Refusal(400, "INVALID_JSON", "요청 본문이 JSON 객체가 아닙니다.");
            }
        }
        return body;
    }

    String queryText(String name) {
        String value = query.get(name);
        if (value == null || value.isBlank()) {
            throw new Refusal(400, "INVALID_REQUEST", name + " 값이 필요합니다.");
        }
        return value;
    }

    // --- typed reads of a JSON object; a missing or mistyped field is a 400 INVALID_REQUEST refusal ---

    static String text(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (!(value instanceof String) || ((String) value).isBlank()) {
            throw invalid(key);
        }
        return (String) value;
    }

    static String optionalText(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (value == null || value == Json.NULL) return null;
        if (!(value instanceof String)) throw invalid(key);
        return ((String) value).isBlank() ? null : (String) value;
    }

    static long whole(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (value instanceof Long) return (Long) value;
        if (value instanceof Double && (Double) value == Math.rint((Double) value)) return ((Double) value).longValue();
        throw invalid(key);
    }

    static double decimal(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (!(value instanceof Number)) throw invalid(key);
        double number = ((Number) value).doubleValue();
        if (Double.isNaN(number) || Double.isInfinite(number)) throw invalid(key);
        return number;
    }

    static Double optionalDecimal(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (value == null || value == Json.NULL) return null;
        return decimal(object, key);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> child(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (!(value instanceof Map)) throw invalid(key);
        return (Map<String, Object>) value;
    }

    static boolean isNull(Map<String, Object> object, String key) {
        Object value = object.get(key);
        return value == null || value == Json.NULL;
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> object, String key) {
        Object value = object.get(key);
        if (!(value instanceof List)) throw invalid(key);
        return (List<Object>) value;
    }

    static Refusal invalid(String key) {
        return new Refusal(400, "INVALID_REQUEST", "요청의 " + key + " 값이 올바르지 않습니다.");
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return values;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
