/*
 * Sends one reconciliation request for a run's queued events, pending verification and completion
 * to the tracking API and turns the reply into a ReconciliationOutcome. The body comes from
 * TrackingReconciliationJson.body and a 2xx reply is parsed by TrackingReconciliationJson.parse
 * against the same run and events. Every failure is returned as a Failure instead of being thrown,
 * and the connection is disconnected in finally whatever the result. The connection factory is a
 * constructor parameter, so another HttpURLConnection source can be supplied.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.TrackingRunConfig
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Reconciles a stored delivery with the tracking API. The request and the checks on the reply are
 * TrackingReconciliationJson's, as in MobileTrackingTransport.reconcile; headers, timeouts and
 * error bodies are TrackingApiClient's.
 */
class TrackingReconciliationApi(
    private val openConnection: (URL) -> HttpURLConnection = { url ->
        url.openConnection() as HttpURLConnection
    },
) {
    fun reconcile(
        run: TrackingRunConfig,
        events: List<QueuedLocation>,
        verification: String?,
        completion: DurableCompletion?,
    ): ReconciliationOutcome {
        // A failure while building the URL or opening the connection ends here, before any header
        // is set; trailing slashes are trimmed so the path joins the base with one slash.
        val connection = try {
            openConnection(URL(run.server.baseUrl.trimEnd('/') + "/api/v1/tracking/reconcile"))
        } catch (_: Throwable) {
            return ReconciliationOutcome.Failure("서버 연결을 만들 수 없습니다.")
        }
        return try {
            val bytes = TrackingReconciliationJson.body(run, events, verification, completion).toByteArray(Charsets.UTF_8)
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer ${run.server.bearerToken}")
            connection.setRequestProperty("X-GPS-Device-ID", run.deviceId)
            connection.setRequestProperty("X-GPS-Organization-ID", run.session.organizationId)
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            // Fixed-length mode declares the encoded byte count, so the body is written from the
            // exact UTF-8 bytes built above.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val code = connection.responseCode
            // errorStream can be null, in which case the body becomes an empty string rather than
            // failing.
            val body = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code in 200..299) {
                // parse may throw on a reply that does not fit the request; that lands in the
                // catch below as a Failure.
                ReconciliationOutcome.Success(TrackingReconciliationJson.parse(body, run, events))
            } else {
                // A non-JSON error body yields null here, so the message falls back to one showing
                // the HTTP code while the code is still reported.
                val error = try { JSONObject(body).optJSONObject("error") } catch (_: Throwable) { null }
                ReconciliationOutcome.Failure(
                    error?.optString("message")?.takeIf(String::isNotBlank) ?: "서버 대사 실패 (HTTP $code)",
                    code,
                    error?.optString("code")?.takeIf(String::isNotBlank),
                )
            }
        } catch (_: Exception) {
            // I/O errors, parse errors and timeouts all collapse into this single message, without
            // the HTTP code.
            ReconciliationOutcome.Failure("원래 배송의 위치 대사를 확인하지 못했습니다.")
        } finally {
            connection.disconnect()
        }
    }
}
