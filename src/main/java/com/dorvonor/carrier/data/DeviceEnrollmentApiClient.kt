/*
 * Registers a device with an approval server over JSON POST calls and polls until the request is
 * approved, rejected or expired. createDraft makes a random claim secret; request sends it and
 * returns a Pending outcome carrying the server's request id; status sends the id and secret back
 * and maps the reported state to an outcome. Callers are expected to pass the Pending value from
 * request into later status calls. Both calls run inside safely, so transport, JSON and validation
 * errors become retryable failures, while post carries the HTTP exchange and failure turns non-2xx
 * replies into Failure values.
 */
package com.dorvonor.carrier.data

import java.io.BufferedReader
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONException
import org.json.JSONObject

internal class DeviceEnrollmentApiClient {
    /**
     * The request id stays empty here; only the server reply in request fills it in.
     */
    fun createDraft(baseUrl: String): PendingDeviceEnrollment {
        val claimBytes = ByteArray(32)
        SecureRandom().nextBytes(claimBytes)
        // 32 random bytes encode to 43 URL-safe characters, since padding is dropped.
        val claimSecret = Base64.getUrlEncoder().withoutPadding().encodeToString(claimBytes)
        return PendingDeviceEnrollment(
            requestId = "",
            claimSecret = claimSecret,
            serverBaseUrl = baseUrl,
        )
    }

    /**
     * Defaults are evaluated per call, so each call without a draft gets a fresh secret; the label
     * uses the last six characters of deviceId.
     */
    fun request(
        baseUrl: String,
        deviceId: String,
        draft: PendingDeviceEnrollment = createDraft(baseUrl),
        deviceLabel: String = "운반자 휴대폰 ${deviceId.takeLast(6)}",
    ): DeviceEnrollmentOutcome = safely {
        val response = post(
            url = "$baseUrl/api/v1/devices/enrollment-requests",
            body = JSONObject()
                .put("device_id", deviceId)
                .put("device_label", deviceLabel)
                .put("claim_secret", draft.claimSecret)
                .put("app_version", "0.4.2-outdoor-v19")
                .toString(),
        )
        // Any status outside 2xx returns early, before the body is parsed as JSON.
        if (response.first !in 200..299) return@safely response.failure()
        val body = JSONObject(response.second)
        val requestId = body.getString("request_id")
        // A blank id throws IllegalArgumentException, which safely turns into a retryable failure;
        // a missing id throws JSONException instead.
        require(requestId.isNotBlank())
        DeviceEnrollmentOutcome.Pending(
            PendingDeviceEnrollment(
                requestId = requestId,
                claimSecret = body.optString("claim_secret").takeIf(String::isNotBlank)
                    ?: draft.claimSecret,
                serverBaseUrl = baseUrl,
                expiresAtEpochMillis = body.optLong("expires_at_epoch_ms", 0L),
            )
        )
    }

    fun status(
        baseUrl: String,
        deviceId: String,
        pending: PendingDeviceEnrollment,
    ): DeviceEnrollmentOutcome = safely {
        // A blank stored address skips this check; on a mismatch nothing is posted, so the secret
        // is not sent to a different server.
        if (pending.serverBaseUrl.isNotBlank() && pending.serverBaseUrl != baseUrl) {
            return@safely DeviceEnrollmentOutcome.Failure(
                "승인을 요청한 서버 주소와 다릅니다. 기존 요청을 확인해 주세요.",
                code = "SERVER_MISMATCH",
            )
        }
        val response = post(
            url = "$baseUrl/api/v1/devices/enrollment-requests/status",
            body = JSONObject()
                .put("request_id", pending.requestId)
                .put("device_id", deviceId)
                .put("claim_secret", pending.claimSecret)
                .toString(),
        )
        if (response.first !in 200..299) return@safely response.failure()
        val body = JSONObject(response.second)
        // A status string not listed here yields a retryable failure with no code.
        when (body.getString("status")) {
            "PENDING" -> DeviceEnrollmentOutcome.Pending(pending)
            "APPROVED" -> DeviceEnrollmentOutcome.Approved(
                credential = body.getString("device_credential").also { require(it.isNotBlank()) },
            )
            "EXPIRED" -> DeviceEnrollmentOutcome.Failure(
                "승인 요청이 만료되었습니다. 아래에서 다시 요청해 주세요.",
                code = "ENROLLMENT_EXPIRED",
            )
            "REJECTED" -> DeviceEnrollmentOutcome.Failure(
                "관리자가 승인 요청을 거절했습니다. 담당자에게 확인한 뒤 다시 요청해 주세요.",
                code = "ENROLLMENT_REJECTED",
            )
            else -> DeviceEnrollmentOutcome.Failure(
                "승인 상태를 확인하지 못했습니다. 잠시 후 다시 확인합니다.",
                retryable = true,
            )
        }
    }

    /**
     * Only these three exception types are caught; any other propagates to the caller.
     */
    private fun safely(block: () -> DeviceEnrollmentOutcome): DeviceEnrollmentOutcome = try {
        block()
    } catch (_: IOException) {
        DeviceEnrollmentOutcome.Failure(
            "서버에 연결하지 못했습니다. 인터넷 연결을 확인해 주세요. 연결되면 자동으로 다시 확인합니다.",
            retryable = true,
        )
    } catch (_: JSONException) {
        DeviceEnrollmentOutcome.Failure("서버 응답을 읽지 못했습니다. 서버 주소를 확인해 주세요.", retryable = true)
    } catch (_: IllegalArgumentException) {
        DeviceEnrollmentOutcome.Failure("승인 응답이 올바르지 않습니다. 요청 정보를 보관하고 다시 확인합니다.", retryable = true)
    }

    /**
     * Returns the HTTP status paired with the response body text, which is empty when there is no
     * stream.
     */
    private fun post(url: String, body: String): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.apply {
                requestMethod = "POST"
                connectTimeout = 8_000
                readTimeout = 8_000
                // Redirects are not followed, so the claim secret only goes to the given host.
                instanceFollowRedirects = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            connection.outputStream.writer(Charsets.UTF_8).buffered().use { it.write(body) }
            val status = connection.responseCode
            // A null error stream becomes an empty body through orEmpty below.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            status to (stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty())
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            connection.disconnect()
        }
    }

    private fun Pair<Int, String>.failure(): DeviceEnrollmentOutcome.Failure {
        // A non-JSON body leaves payload null, which ends in the generic message with the HTTP
        // code.
        val payload = runCatching { JSONObject(second) }.getOrNull()
        val error = payload?.optJSONObject("error")
        val code = error?.optString("code")?.takeIf(String::isNotBlank)
        // Message order is error.message, then top-level message, then the generic fallback.
        val reportedMessage = error?.optString("message")?.takeIf(String::isNotBlank)
            ?: payload?.optString("message")?.takeIf(String::isNotBlank)
            ?: "승인 서버에서 요청을 처리하지 못했습니다. (HTTP $first)"
        val message = if (code == "INVALID_ENROLLMENT_CLAIM") {
            "$reportedMessage 관리자에게 기존 대기 요청을 거절해 달라고 알린 뒤 다시 요청해 주세요."
        } else {
            reportedMessage
        }
        return DeviceEnrollmentOutcome.Failure(
            message,
            retryable = first == 408 || first == 429 || first >= 500,
            code = code,
        )
    }
}
