/*
 * Wraps a small set of station-server HTTP endpoints and turns each exchange into a
 * StationApiOutcome instead of throwing. Each public call supplies a path, a bearer credential, an
 * optional JSON body and a parser, and post or request does the shared work. The request method
 * opens the connection, sets headers, writes any body and reads the response. A 2xx response goes
 * to the parser, and anything else becomes a Failure. The failure carries a message, a retry flag
 * and any status or error code the server sent.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.RegisteredStationDestination
import com.dorvonor.carrier.domain.StationIssuedQr
import com.dorvonor.carrier.domain.StationTerminalEnrollment
import com.dorvonor.carrier.domain.TrackingSession
import com.dorvonor.carrier.domain.VerifiedStationArrivalProof
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * The connection factory is a constructor parameter, so another opener can be passed in place of
 * url.openConnection.
 */
class StationApiClient(
    private val openConnection: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {
    // Uses the enrollment token as the bearer credential, and passes baseUrl to the parser
    // alongside the response body.
    fun register(
        baseUrl: String,
        enrollmentToken: String,
        terminalId: String,
        terminalLabel: String?,
        stationId: String,
        destination: DestinationConfig?,
    ): StationApiOutcome<StationTerminalEnrollment> = post(
        baseUrl = baseUrl,
        path = "/api/v1/stations/register",
        bearerToken = enrollmentToken,
        jsonBody = StationApiJson.registrationBody(terminalId, terminalLabel, stationId, destination),
    ) { body -> StationApiJson.parseEnrollment(baseUrl, body) }

    // Takes the server URL and credential from an earlier enrollment and sends an empty JSON
    // object as the body.
    fun issueQr(
        enrollment: StationTerminalEnrollment,
    ): StationApiOutcome<StationIssuedQr> = post(
        baseUrl = enrollment.serverBaseUrl,
        path = "/api/v1/stations/qr-token",
        bearerToken = enrollment.terminalCredential,
        jsonBody = "{}",
        parse = StationApiJson::parseIssuedQr,
    )

    // The only POST that also sends the device and organization headers, taking the organization
    // from the session.
    fun verify(
        baseUrl: String,
        trackingToken: String,
        token: String,
        verificationId: String,
        session: TrackingSession,
        deviceId: String,
    ): StationApiOutcome<VerifiedStationArrivalProof> = post(
        baseUrl = baseUrl,
        path = "/api/v1/stations/verify",
        bearerToken = trackingToken,
        deviceId = deviceId,
        organizationId = session.organizationId,
        jsonBody = StationApiJson.verificationBody(token, verificationId, session, deviceId),
        parse = StationApiJson::parseVerification,
    )

    // Uses GET with a null body, so request writes no output. The organization id is form-encoded,
    // so "a b" becomes "a+b" in the query.
    fun fetchRegisteredDestinations(
        baseUrl: String,
        trackingToken: String,
        deviceId: String,
        organizationId: String,
    ): StationApiOutcome<List<RegisteredStationDestination>> = request(
        method = "GET",
        baseUrl = baseUrl,
        path = "/api/v1/stations/destinations?organization_id=" +
            "${URLEncoder.encode(organizationId, StandardCharsets.UTF_8.name())}",
        bearerToken = trackingToken,
        deviceId = deviceId,
        organizationId = organizationId,
        jsonBody = null,
        parse = StationApiJson::parseRegisteredDestinations,
    )

    // Fixes the method to POST and requires a non-null body, so a POST request always writes
    // output.
    private fun <T> post(
        baseUrl: String,
        path: String,
        bearerToken: String,
        deviceId: String? = null,
        organizationId: String? = null,
        jsonBody: String,
        parse: (String) -> T,
    ): StationApiOutcome<T> = request(
        method = "POST",
        baseUrl = baseUrl,
        path = path,
        bearerToken = bearerToken,
        deviceId = deviceId,
        organizationId = organizationId,
        jsonBody = jsonBody,
        parse = parse,
    )

    private fun <T> request(
        method: String,
        baseUrl: String,
        path: String,
        bearerToken: String,
        deviceId: String? = null,
        organizationId: String? = null,
        jsonBody: String?,
        parse: (String) -> T,
    ): StationApiOutcome<T> {
        val connection = runCatching {
            openConnection(URL("${baseUrl.trimEnd('/')}$path"))
        }.getOrNull() ?: return StationApiOutcome.Failure("서버 연결을 만들 수 없습니다.", retryable = true)
        return try {
            connection.requestMethod = method
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Authorization", "Bearer $bearerToken")
            if (!deviceId.isNullOrBlank()) {
                connection.setRequestProperty("X-GPS-Device-ID", deviceId)
            }
            if (!organizationId.isNullOrBlank()) {
                connection.setRequestProperty("X-GPS-Organization-ID", organizationId)
            }
            connection.setRequestProperty("Accept", "application/json")
            if (jsonBody != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val payload = jsonBody.toByteArray(Charsets.UTF_8)
                // The exact byte length is declared up front, so the body is streamed rather than
                // buffered.
                connection.setFixedLengthStreamingMode(payload.size)
                connection.outputStream.use { output -> output.write(payload) }
            }
            // Reading the response code sends the request if it has not gone out yet.
            val code = connection.responseCode
            // errorStream can be null, and the orEmpty call then leaves the body as an empty
            // string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code in 200..299) {
                // A 2xx response whose body fails to parse still counts as a failure, marked
                // retryable.
                runCatching { parse(body) }
                    .fold(
                        onSuccess = { StationApiOutcome.Success(it) },
                        onFailure = {
                            StationApiOutcome.Failure("서버 응답을 해석하지 못했습니다.", retryable = true)
                        },
                    )
            } else {
                // Error bodies that are empty or not JSON yield a null error. The message then
                // falls back to the status-code text.
                val error = runCatching { JSONObject(body).optJSONObject("error") }.getOrNull()
                StationApiOutcome.Failure(
                    message = error?.optString("message")?.takeIf { it.isNotBlank() }
                        ?: when (code) {
                            401, 403 -> "거점 또는 배송 단말 인증에 실패했습니다. 등록 코드를 확인하세요."
                            409, 422 -> "서버가 현재 거점·운송 상태에서 요청을 승인하지 않았습니다."
                            else -> "거점 서버 요청 실패 (HTTP $code)"
                        },
                    retryable = code == 408 || code == 429 || code >= 500,
                    statusCode = code,
                    code = error?.optString("code")?.takeIf { it.isNotBlank() },
                )
            }
        } catch (e: Exception) {
            // Covers I/O and timeout errors from any step above, always marked retryable with no
            // status code.
            StationApiOutcome.Failure("네트워크 오류로 서버와 통신하지 못했습니다.", retryable = true)
        } finally {
            // Runs on every path once a connection exists, including success, HTTP error and
            // exception.
            connection.disconnect()
        }
    }
}
