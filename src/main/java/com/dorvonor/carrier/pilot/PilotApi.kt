/*
 * Sends authenticated JSON POST requests for a fixed set of actions and checks that the trial
 * server is reachable and is the expected service. call reads the device token and id from
 * PilotStore, writes the body, reads a size-capped response, and turns HTTP errors, unparseable
 * bodies and I/O failures into PilotApiException. checkHealth does not use the store and throws
 * IllegalArgumentException when the server is down, different or synthetic.
 */
package com.dorvonor.carrier.pilot

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class PilotApi(private val store: PilotStore) {
    fun call(action: String, body: JSONObject = JSONObject()): JSONObject {
        // Unknown actions fail before any credentials are read or a connection is opened.
        require(supportsAction(action)) { "이 버전에서 지원하지 않는 인증 요청입니다. 앱을 업데이트해 주세요." }
        val url = URL("https://fleet-trial.example/api/" + action)
        require(url.protocol == "https")
        // auth must hold device_token and device_id, because getString throws if either is
        // missing.
        val auth = store.auth()
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = "POST"; connectTimeout = 10_000; readTimeout = 15_000; instanceFollowRedirects = false
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer ${auth.getString("device_token")}")
                setRequestProperty("X-Pilot-Device", auth.getString("device_id"))
            }
            val bytes = body.toString().toByteArray()
            // Fixed-length mode sends a Content-Length equal to the encoded body size instead of
            // buffering or chunking the body.
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
            val status = connection.responseCode
            // errorStream can be null; the body is then empty, JSON parsing fails, and the caller
            // gets INVALID_RESPONSE with the real status.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val rawBytes = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Caps the body at 1 MiB. With 1,048,000 bytes buffered, an 8,192-byte read
                    // makes 1,056,192 and throws IllegalArgumentException, which the IOException
                    // handler below does not catch.
                    require(output.size() + read <= 1_048_576) { "서버 응답이 너무 큽니다." }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            } ?: ByteArray(0)
            val parsed = runCatching { JSONObject(String(rawBytes)) }.getOrElse {
                throw PilotApiException("INVALID_RESPONSE", "서버 응답을 읽지 못했습니다. 같은 요청으로 다시 확인해 주세요.", status)
            }
            // Parsing runs first, so error responses must also be JSON; the server's error code
            // and message are passed into the exception.
            if (status !in 200..299) throw PilotApiException(
                parsed.optJSONObject("error")?.optString("code") ?: "HTTP_ERROR",
                parsed.optJSONObject("error")?.optString("message") ?: "서버 연결을 확인해 주세요.",
                status,
            )
            return parsed
        } catch (error: IOException) {
            throw PilotApiException("NETWORK_UNAVAILABLE", "서버 연결을 기다리고 있습니다. 휴대폰의 원래 기록은 보관되며, 연결되면 다시 전송합니다.", 0)
        } finally { connection.disconnect() }
    }

    companion object {
        internal fun supportsAction(action: String) = action in setOf(
            "claim", "snapshot", "start", "ingest", "challenge", "verify", "finish",
            "qr-check", "terminal-link", "dispatch-link", "presence", "runs", "history",
        )

        fun checkHealth() {
            val connection = (URL("https://fleet-trial.example/health").openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000; readTimeout = 10_000; instanceFollowRedirects = false
            }
            try {
                // Any status other than 200 fails the check, including redirects, because
                // following them is disabled.
                require(connection.responseCode == 200) { "시험 서버에 연결하지 못했습니다. 인터넷 연결을 확인해 주세요." }
                val health = connection.inputStream.use { input ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        require(output.size() + read <= 4096) { "서버 상태 응답이 너무 큽니다." }
                        output.write(buffer, 0, read)
                    }
                    JSONObject(output.toString(Charsets.UTF_8.name()))
                }
                require(
                    health.getString("service") == "gps-outdoor-pilot" &&
                        health.getString("version") == "1.0.0",
                ) { "시험 앱과 서버의 버전이 다릅니다." }
                // A server that reports synthetic data is rejected even when its name and version
                // match.
                require(!health.getBoolean("synthetic")) { "실제 시험 서버가 아닌 모의 위치 서버입니다." }
            } finally {
                connection.disconnect()
            }
        }
    }
}
