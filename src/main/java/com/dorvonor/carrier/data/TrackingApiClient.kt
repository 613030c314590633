/*
 * Sends tracking data to a configured server over HttpURLConnection and turns every exchange into
 * an outcome value instead of letting network or parse errors escape. upload and complete both
 * pass through the private post, which sets auth and scope headers, writes a fixed-length UTF-8
 * JSON body and maps the HTTP status to a message and a retryable flag. fetchRoute does the same
 * for a GET with URL-encoded query parameters and also checks the route's scope. Connections come
 * from the injected openConnection factory and are disconnected in a finally block once opened.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.TrackingRunConfig
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import org.json.JSONObject

/**
 * Uploads delivery-scoped location batches and completion commands, and fetches the server route
 * for the current session.
 */
class TrackingApiClient(
    private val openConnection: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {
    // An empty event list fails locally as non-retryable without opening a connection; otherwise
    // the events are wrapped by TrackingApiJson.envelope and posted.
    fun upload(run: TrackingRunConfig, eventJsonObjects: List<String>): TrackingApiOutcome =
        if (eventJsonObjects.isEmpty()) TrackingApiOutcome.Failure("전송할 위치가 없습니다.", retryable = false)
        else post(run, "/api/v1/tracking/locations",
            TrackingApiJson.envelope(run, eventJsonObjects))

    // The body repeats the session's organization, trip and session ids and the device id next to
    // the completion and arrival proof ids; the outcome is whatever post returns.
    fun complete(run: TrackingRunConfig, completionId: String, arrivalProofId: String,
                 completedAtEpochMillis: Long): TrackingApiOutcome =
        post(run, "/api/v1/tracking/complete", JSONObject()
            .put("organization_id", run.session.organizationId)
            .put("trip_id", run.session.tripId)
            .put("session_id", run.session.sessionId)
            .put("device_id", run.deviceId)
            .put("completion_id", completionId)
            .put("arrival_proof_id", arrivalProofId)
            .put("completed_at_epoch_ms", completedAtEpochMillis)
            .toString())

    /**
     * Fetches the server route for the configured session and device. A route whose organization,
     * trip or session id differs from the current session is rejected.
     */
    fun fetchRoute(run: TrackingRunConfig): RouteApiOutcome {
        // Each value is percent-encoded as UTF-8 so an id containing characters such as & or =
        // cannot split the query string; URLEncoder also turns spaces into +.
        val organization = URLEncoder.encode(run.session.organizationId, StandardCharsets.UTF_8.name())
        val trip = URLEncoder.encode(run.session.tripId, StandardCharsets.UTF_8.name())
        val session = URLEncoder.encode(run.session.sessionId, StandardCharsets.UTF_8.name())
        val device = URLEncoder.encode(run.deviceId, StandardCharsets.UTF_8.name())
        // trimEnd('/') drops trailing slashes from the base URL, so a base ending in "/" does not
        // produce a double slash before the path.
        val url = URL(
            "${run.server.baseUrl.trimEnd('/')}/api/v1/tracking/route" +
                "?organization_id=$organization&trip_id=$trip&session_id=$session&device_id=$device",
        )
        // A factory failure returns early, before the try, because there is no connection for
        // finally to disconnect.
        val connection = try { openConnection(url) } catch (_: Throwable) {
            return RouteApiOutcome.Failure(null, "경로 서버 연결을 만들 수 없습니다.", retryable = true)
        }
        return try {
            connection.requestMethod = "GET"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Authorization", "Bearer ${run.server.bearerToken}")
            connection.setRequestProperty("X-GPS-Device-ID", run.deviceId)
            connection.setRequestProperty("X-GPS-Organization-ID", run.session.organizationId)
            connection.setRequestProperty("Accept", "application/json")

            // Reading responseCode sends the request; errorStream can be null, and in that case
            // the body becomes an empty string.
            val code = connection.responseCode
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code in 200..299) {
                // Any parse exception becomes null, so malformed JSON is reported as a retryable
                // INVALID_ROUTE_RESPONSE instead of reaching the outer catch.
                val parsed = try { TrackingApiJson.parseRouteResponse(body) } catch (_: Throwable) { null }
                when {
                    parsed == null -> RouteApiOutcome.Failure(
                        "INVALID_ROUTE_RESPONSE",
                        "실도로 경로 응답을 해석하지 못했습니다.",
                        retryable = true,
                    )
                    // Only the three session ids must match exactly; the device id is not
                    // compared, and a mismatch is not retryable.
                    parsed.organizationId != run.session.organizationId ||
                        parsed.tripId != run.session.tripId ||
                        parsed.sessionId != run.session.sessionId ->
                        RouteApiOutcome.Failure(
                            "ROUTE_SCOPE_MISMATCH",
                            "서버 경로가 현재 운송 세션과 일치하지 않습니다.",
                            retryable = false,
                        )
                    else -> RouteApiOutcome.Success(parsed)
                }
            } else {
                // A non-JSON body or a missing "error" object leaves error null, so serverCode and
                // message are both null and the status-based text applies.
                val error = try { JSONObject(body).optJSONObject("error") } catch (_: Throwable) { null }
                val serverCode = error?.optString("code")?.takeIf(String::isNotBlank)
                var message = error?.optString("message")?.takeIf(String::isNotBlank)
                // Known server codes take precedence; otherwise auth and 5xx statuses replace the server message.
                message = when (serverCode) {
                    "LOCATION_REQUIRED" -> "첫 GPS 서버 동기화를 기다리는 중입니다."
                    "ROUTING_NOT_CONFIGURED" ->
                        "실도로 경로가 서버에서 비활성화되어 있습니다. 관제 서버의 라우팅 설정이 필요합니다."
                    "TRIP_NOT_FOUND" -> "서버에서 현재 운송 세션을 찾지 못했습니다."
                    else -> when (code) {
                        401, 403 -> "경로 조회 인증에 실패했습니다. 서버 토큰을 확인하세요."
                        502 -> "실도로 경로 공급자가 응답하지 않습니다."
                        in 500..599 -> "경로 서버가 일시적으로 응답하지 않습니다."
                        else -> message ?: "실도로 경로 조회 실패 (HTTP $code)"
                    }
                }
                // Retryability depends only on the HTTP status, even for known server codes:
                // TRIP_NOT_FOUND sent with 404 is not retryable, while LOCATION_REQUIRED sent with
                // 409 is.
                RouteApiOutcome.Failure(
                    code = serverCode,
                    message = message,
                    retryable = code == 408 || code == 409 || code == 429 || code >= 500,
                )
            }
        } catch (_: Exception) {
            // Only Exception is caught here, whereas the parse guards catch Throwable; the finally
            // block still disconnects on every path.
            RouteApiOutcome.Failure(
                null,
                "네트워크 오류로 실도로 경로를 갱신하지 못했습니다.",
                retryable = true,
            )
        } finally { connection.disconnect() }
    }

    // Shared by upload and complete; trailing slashes are trimmed from the base URL before the
    // path is appended.
    private fun post(run: TrackingRunConfig, path: String, jsonBody: String): TrackingApiOutcome {
        val url = URL(run.server.baseUrl.trimEnd('/') + path)
        val connection = try { openConnection(url) } catch (_: Throwable) {
            return TrackingApiOutcome.Failure("서버 연결을 만들 수 없습니다.", retryable = true)
        }
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer ${run.server.bearerToken}")
            connection.setRequestProperty("X-GPS-Device-ID", run.deviceId)
            connection.setRequestProperty("X-GPS-Organization-ID", run.session.organizationId)
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            val bytes = jsonBody.toByteArray(Charsets.UTF_8)
            // The fixed length is the UTF-8 byte count, not the string length; Korean characters
            // take three bytes each. It must be set before outputStream is opened.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }

            val code = connection.responseCode
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code in 200..299) {
                val parsed = try { TrackingApiJson.parseResponse(body) } catch (_: Throwable) { null }
                // Success requires parseResponse to return a non-null value without throwing; a
                // 2xx response with an unreadable body is a retryable failure.
                parsed?.let { TrackingApiOutcome.Success(it) }
                    ?: TrackingApiOutcome.Failure("서버 확인 응답을 해석하지 못했습니다.", retryable = true)
            } else {
                val error = try { JSONObject(body).optJSONObject("error") } catch (_: Throwable) { null }
                val serverCode = error?.optString("code")?.takeIf(String::isNotBlank)
                val serverMessage = error?.optString("message")?.takeIf(String::isNotBlank)
                val mapped = when (code) {
                    401, 403 -> "배송 단말 인증에 실패했습니다. 서버 토큰과 단말 ID를 확인하세요."
                    409, 422 -> "서버가 운송 세션을 거부했습니다. 운송·도착지 설정을 확인하세요."
                    in 500..599 -> "서버가 일시적으로 응답하지 않습니다."
                    else -> "서버 전송 실패 (HTTP $code)"
                }
                // Unlike fetchRoute, a server message always wins over the mapped text: a 401
                // whose error.message is present reports that message. Here 408, 429 and 5xx are
                // retryable, but 409 and 422 are not.
                TrackingApiOutcome.Failure(
                    message = serverMessage ?: mapped,
                    retryable = code == 408 || code == 429 || code >= 500,
                    code = serverCode,
                    statusCode = code,
                )
            }
        } catch (_: Exception) {
            // Any Exception thrown while connecting, writing or reading becomes this retryable
            // failure.
            TrackingApiOutcome.Failure("네트워크 오류로 전송하지 못했습니다. 위치는 단말에 보관됩니다.",
                retryable = true)
        } finally {
            connection.disconnect()
        }
    }
}
