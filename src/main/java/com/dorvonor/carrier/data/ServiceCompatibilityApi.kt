/*
 * Probes a server's service-compatibility endpoint with a single GET request and turns most
 * outcomes into a ServiceCompatibilityResult rather than an exception. check validates and
 * normalizes the address, then bridges OkHttp's asynchronous enqueue into a cancellable coroutine
 * bounded by budgetMs. The response callback checks the status, redirect, headers and declared
 * length, reads the body through ServiceCompatibilityPolicy.readBody, decodes it as strict UTF-8,
 * and passes the parsed metadata to ServiceCompatibilityPolicy.assess. Timeouts and failures
 * become CONNECTION_UNAVAILABLE, INFORMATION_UNAVAILABLE or INVALID_RESPONSE, while cancellation
 * by the caller still propagates.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.BuildServerEndpoint
import com.dorvonor.carrier.domain.ServerEndpointValidator
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.text.Charsets
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * budgetMs bounds one whole check, and its 1..8000 range is enforced only when check runs, not at
 * construction.
 */
class ServiceCompatibilityApi(
    private val calls: Call.Factory,
    private val validate: (String) -> ServerEndpointValidator.Validation,
    private val budgetMs: Long = 8_000L,
) {
    /**
     * Pairs the locked-down client from newHttpClient with BuildServerEndpoint::validate.
     */
    constructor() : this(newHttpClient(), BuildServerEndpoint::validate)

    suspend fun check(
        target: ServiceCompatibilityTarget,
        expectedOrganizationId: String,
    ): ServiceCompatibilityResult {
        // This sits outside the try, so an out-of-range budget such as 10_000 throws
        // IllegalArgumentException to the caller instead of producing a result.
        require(budgetMs in 1..8_000)
        // A null normalizedUrl returns before any request is built.
        val normalized = validate(target.serverUrl).normalizedUrl
            ?: return ServiceCompatibilityResult(ServiceCompatibilityStatus.INVALID_ADDRESS)
        val endpoint = normalized + "/api/v1/service-compatibility"

        return try {
            // On expiry, withTimeout cancels the suspension, which fires invokeOnCancellation and
            // cancels the HTTP call; the resulting TimeoutCancellationException is handled below.
            withTimeout(budgetMs) {
                suspendCancellableCoroutine { continuation ->
                    val request = Request.Builder()
                        .url(endpoint)
                        .get()
                        .header("Accept", "application/json")
                        .header("Accept-Encoding", "identity")
                        .header("Cache-Control", "no-store")
                        .build()
                    val call = calls.newCall(request)
                    // This is registered before enqueue, so a timeout or caller cancellation at
                    // any later point also aborts the network call.
                    continuation.invokeOnCancellation { call.cancel() }
                    // Skips enqueueing if cancellation already happened while the call was being
                    // set up.
                    if (continuation.isActive) {
                        try {
                            call.enqueue(object : Callback {
                                override fun onFailure(call: Call, e: IOException) {
                                    // The isActive checks in these callbacks keep a late callback
                                    // from resuming a continuation that has already finished.
                                    if (continuation.isActive) {
                                        continuation.resume(ServiceCompatibilityResult(ServiceCompatibilityStatus.CONNECTION_UNAVAILABLE))
                                    }
                                }

                                override fun onResponse(call: Call, response: Response) {
                                    runCatching {
                                        // use closes the response on every path, including the
                                        // early return when the coroutine is no longer active.
                                        val result = response.use { current ->
                                            if (!continuation.isActive) return
                                            // Redirects are not followed, so a 3xx also lands
                                            // here; 404 or 405 means the endpoint is not offered,
                                            // and any other code, such as 500 or 302, counts as a
                                            // connection problem.
                                            if (current.code != 200) {
                                                return@use if (current.code == 404 || current.code == 405) {
                                                    ServiceCompatibilityResult(ServiceCompatibilityStatus.INFORMATION_UNAVAILABLE)
                                                } else {
                                                    ServiceCompatibilityResult(ServiceCompatibilityStatus.CONNECTION_UNAVAILABLE)
                                                }
                                            }
                                            // Redirected responses are rejected.
                                            require(current.request.url == request.url)
                                            // Parameters and case are stripped, so
                                            // "Application/JSON; charset=utf-8" becomes
                                            // "application/json".
                                            val contentType = current.header("Content-Type")
                                                ?.substringBefore(';')
                                                ?.trim()
                                                ?.lowercase()
                                            require(contentType == "application/json")
                                            // Only an absent or identity encoding is accepted,
                                            // matching the Accept-Encoding request header, so the
                                            // bytes read are the raw payload.
                                            require(current.header("Content-Encoding") in listOf(null, "identity"))
                                            // The header is optional, but when present it must be
                                            // plain digits that fit a Long and lie in 1..8192;
                                            // "+5", "0" and a 30-digit value all fail. These
                                            // require failures surface as INVALID_RESPONSE.
                                            val declaredLength = current.header("Content-Length")?.let {
                                                require(it.matches(Regex("[0-9]+")))
                                                requireNotNull(it.toLongOrNull()).also { length ->
                                                    require(length in 1..8_192)
                                                }
                                            }
                                            // readBody receives the isActive probe so it can see
                                            // when the coroutine has been cancelled.
                                            val bytes = requireNotNull(current.body).byteStream().use { input ->
                                                ServiceCompatibilityPolicy.readBody(input) { continuation.isActive }
                                            }
                                            // Catches a body that is shorter or longer than the
                                            // declared Content-Length.
                                            if (declaredLength != null) require(bytes.size.toLong() == declaredLength)
                                            // With REPORT, malformed bytes throw
                                            // CharacterCodingException instead of being silently
                                            // replaced with U+FFFD.
                                            val text = Charsets.UTF_8
                                                .newDecoder()
                                                .onMalformedInput(CodingErrorAction.REPORT)
                                                .onUnmappableCharacter(CodingErrorAction.REPORT)
                                                .decode(ByteBuffer.wrap(bytes))
                                                .toString()
                                            // parse and assess decide the final status, and
                                            // exceptions from them are mapped in onFailure below.
                                            ServiceCompatibilityPolicy.assess(
                                                metadata = ServiceCompatibilityPolicy.parse(text),
                                                organizationId = expectedOrganizationId,
                                                role = target.role,
                                            )
                                        }
                                        // The result is computed after the response is closed and
                                        // is delivered only if the coroutine is still waiting.
                                        if (continuation.isActive) continuation.resume(result)
                                    }.onFailure { error ->
                                        when (error) {
                                            is CancellationException -> continuation.cancel(error)
                                            is CharacterCodingException ->
                                                if (continuation.isActive) {
                                                    // CharacterCodingException is a subclass of
                                                    // IOException, so this branch must stay ahead of the
                                                    // IOException branch, or decode errors would be
                                                    // reported as connection failures.
                                                    continuation.resume(ServiceCompatibilityResult(ServiceCompatibilityStatus.INVALID_RESPONSE))
                                                }
                                            is IOException ->
                                                if (continuation.isActive) {
                                                    continuation.resume(ServiceCompatibilityResult(ServiceCompatibilityStatus.CONNECTION_UNAVAILABLE))
                                                }
                                            is Exception ->
                                                if (continuation.isActive) {
                                                    // Covers failed require checks and parse errors.
                                                    // Non-Exception throwables fall to the else branch
                                                    // and are rethrown on OkHttp's callback thread.
                                                    continuation.resume(ServiceCompatibilityResult(ServiceCompatibilityStatus.INVALID_RESPONSE))
                                                }
                                            else -> throw error
                                        }
                                    }
                                }
                            })
                        } catch (_: Exception) {
                            // enqueue itself threw, so the call is cancelled and the check reports
                            // the connection as unavailable.
                            call.cancel()
                            if (continuation.isActive) continuation.resume(
                                ServiceCompatibilityResult(ServiceCompatibilityStatus.CONNECTION_UNAVAILABLE),
                            )
                        }
                    }
                }
            }
        } catch (_: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so it is caught first.
            // ensureActive rethrows if the caller's own scope was cancelled, so only this check's
            // timeout is turned into a result.
            coroutineContext.ensureActive()
            ServiceCompatibilityResult(ServiceCompatibilityStatus.CONNECTION_UNAVAILABLE)
        } catch (error: CancellationException) {
            // Other cancellations are rethrown so structured concurrency is preserved.
            throw error
        } catch (_: Exception) {
            // Covers exceptions thrown while the request is being set up, such as
            // Request.Builder.url rejecting a malformed endpoint.
            ServiceCompatibilityResult(ServiceCompatibilityStatus.CONNECTION_UNAVAILABLE)
        }
    }

    companion object {
        internal fun newHttpClient(): OkHttpClient {
            // Redirects are disabled so they reach the status check as non-200 codes. The 8-second
            // timeouts match the largest allowed budget, and cookies, authentication, retries and
            // caching are turned off.
            return OkHttpClient.Builder()
                .cookieJar(CookieJar.NO_COOKIES)
                .authenticator(Authenticator.NONE)
                .proxyAuthenticator(Authenticator.NONE)
                .followRedirects(false)
                .followSslRedirects(false)
                .retryOnConnectionFailure(false)
                .cache(null)
                .callTimeout(8, TimeUnit.SECONDS)
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(8, TimeUnit.SECONDS)
                .writeTimeout(8, TimeUnit.SECONDS)
                .build()
        }
    }
}
