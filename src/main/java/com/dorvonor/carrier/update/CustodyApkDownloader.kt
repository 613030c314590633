/*
 * Downloads the APK described by a CustodyRelease into a new file under the app cache, then
 * returns whatever CustodyApkVerifier.verify produces for that file. download checks the release,
 * prepares a staging directory and an exclusively created owner-only file, then passes that file's
 * stream to transfer. transfer runs one OkHttp call and bridges its callback into the coroutine;
 * inside the callback, validateResponse checks status and headers before copyPayload streams,
 * hashes and bounds the bytes. The file is deleted on every path that does not return a result,
 * and failures other than cancellation and verification errors surface as
 * CustodyApkDownloadException.
 */
package com.dorvonor.carrier.update

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.Authenticator
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Streams exactly the bound APK bytes to an app-private staging file without
 * logging/caching them, verifies them before returning, and never leaves
 * corrupt/partial data behind.
 *
 * The default client has bounded connect, read and write timeouts. The full
 * attempt is separately canceled by an absolute budget; call cancellation and
 * every verification or filesystem failure still preserves the typed error
 * contract.
 */
class CustodyApkDownloader(
    private val calls: Call.Factory,
    private val requestBudgetMs: Long = TOTAL_BUDGET_MS,
) {
    /**
     * Uses the client from newHttpClient, with the per-request budget left at its 300 s default.
     */
    constructor() : this(newHttpClient())

    /**
     * The returned value is the verifier's result for the staged file; the download, sync and
     * verification all run on the IO dispatcher inside one absolute timeout.
     */
    suspend fun download(
        context: Context,
        release: CustodyRelease,
        onProgress: (received: Long, total: Long) -> Unit,
    ): VerifiedCustodyApk {
        // Holds the staging file once it exists so the finally block can delete it; it stays null
        // if the failure comes before Os.open succeeds, and then nothing is deleted.
        val ownedFile = AtomicReference<File?>(null)
        // Each catch stores its error here, and it is thrown only after the finally block has
        // cleaned up.
        var failure: Throwable? = null
        // Set only once a verified file is handed to the caller, so it is kept.
        var delivered = false
        try {
            return withTimeout(TOTAL_BUDGET_MS) {
                withContext(Dispatchers.IO) {
                    val appContext = context.applicationContext
                    // Called here only for its checks, so an invalid release or package fails
                    // before any directory or file is created.
                    requestFor(release, appContext.packageName)
                    currentCoroutineContext().ensureActive()
                    val directory =
                        File(appContext.cacheDir.canonicalFile, "custody-updates")
                    // mkdir creates only the last directory level, and a failure to create it
                    // turns into a download error through the generic catch.
                    check(directory.isDirectory || directory.mkdir())
                    // lstat does not follow links, so a symlink at this path fails even if it
                    // points to a directory.
                    check(OsConstants.S_ISDIR(Os.lstat(directory.path).st_mode))
                    check(directory.canonicalFile == directory.absoluteFile)
                    // For example, a 100 MiB release needs 132 MiB of usable space, because of the
                    // 32 MiB reserve.
                    check(directory.usableSpace >= release.bytes + FREE_SPACE_RESERVE_BYTES)
                    // A random name gives each attempt a new file, which O_EXCL below requires.
                    val file = File(directory, UUID.randomUUID().toString() + ".apk")
                    // O_CREAT with O_EXCL fails if the name already exists, and O_NOFOLLOW refuses
                    // a symlink, so only a newly made file is written. The mode is owner
                    // read/write only, and an ErrnoException becomes a download error.
                    val descriptor = Os.open(
                        file.path,
                        OsConstants.O_WRONLY or OsConstants.O_CREAT or OsConstants.O_EXCL or
                            OsConstants.O_NOFOLLOW or OsConstants.O_CLOEXEC,
                        OsConstants.S_IRUSR or OsConstants.S_IWUSR,
                    )
                    // Recorded only after the open succeeds, so cleanup never deletes a file this
                    // call did not create.
                    ownedFile.set(file)
                    FileOutputStream(descriptor).use { output ->
                        transfer(release, appContext.packageName, output, onProgress)
                    }
                    // Stops a canceled attempt before it verifies the file.
                    currentCoroutineContext().ensureActive()
                    CustodyApkVerifier.verify(appContext, file, release)
                }
            }.also {
                // If the caller was canceled during the last step, this throws inside the try, so
                // delivered stays false and the file is deleted.
                currentCoroutineContext().ensureActive()
                delivered = true
            }
        } catch (error: TimeoutCancellationException) {
            // This catch must come before the CancellationException one, since a timeout is a
            // subtype. ensureActive rethrows when the caller itself was canceled; otherwise the
            // timeout becomes a download error.
            currentCoroutineContext().ensureActive()
            failure = CustodyApkDownloadException()
        } catch (error: CancellationException) {
            failure = error
        } catch (error: CustodyApkVerificationException) {
            // Verification errors keep their own type instead of becoming a generic download
            // error.
            failure = error
        } catch (error: Exception) {
            // Failed checks, filesystem errors and I/O errors all become one download error,
            // unless the caller was canceled first.
            currentCoroutineContext().ensureActive()
            failure = CustodyApkDownloadException()
        } finally {
            if (!delivered) {
                // NonCancellable lets the delete run even when the coroutine is being canceled.
                withContext(NonCancellable + Dispatchers.IO) { ownedFile.get()?.delete() }
            }
        }
        // Reached only through a catch, so failure is set.
        throw failure!!
    }

    /**
     * Writes the response body to output and returns normally only if the callback resumed with
     * Unit. output is closed on every path.
     */
    internal suspend fun transfer(
        release: CustodyRelease,
        packageName: String,
        output: OutputStream,
        onProgress: (received: Long, total: Long) -> Unit,
    ) {
        var failure: Throwable? = null
        try {
            // The budget must lie between 1 ms and 300000 ms.
            check(requestBudgetMs in 1..TOTAL_BUDGET_MS)
            val request = requestFor(release, packageName)
            withTimeout(requestBudgetMs) {
                suspendCancellableCoroutine<Unit> { continuation ->
                    val call = calls.newCall(request)
                    // Holds the live response while onResponse runs, so a cancellation from
                    // another thread can close it and break a blocked read.
                    val responseInUse: AtomicReference<Response?> = AtomicReference(null)
                    // Runs on timeout or caller cancellation. Closing the call, response and
                    // output makes a blocked read or write fail, and the callback then sees an
                    // inactive continuation and does not resume it.
                    continuation.invokeOnCancellation {
                        call.cancel()
                        responseInUse.get()?.let { response -> runCatching { response.close() } }
                        runCatching { output.close() }
                    }
                    // Skips enqueueing when the attempt was already canceled.
                    if (continuation.isActive) try {
                        call.enqueue(object : Callback {
                            override fun onFailure(call: Call, error: IOException) {
                                runCatching { output.close() }
                                if (continuation.isActive) {
                                    // The IOException is not passed on; callers see only the typed
                                    // download error.
                                    continuation.resumeWithException(CustodyApkDownloadException())
                                }
                            }

                            override fun onResponse(call: Call, response: Response) {
                                responseInUse.set(response)
                                try {
                                    response.use { accepted ->
                                        output.use {
                                            // Returning here closes both streams and leaves the
                                            // continuation unresumed, because it has already been
                                            // canceled.
                                            if (!continuation.isActive) return
                                            validateResponse(accepted, request, release)
                                            copyPayload(
                                                checkNotNull(accepted.body).byteStream(), output, release, onProgress,
                                                active = { continuation.isActive },
                                            )
                                            output.flush()
                                            // Forces the bytes to storage before success is
                                            // reported; only a FileOutputStream has a descriptor
                                            // to sync.
                                            if (output is FileOutputStream) output.fd.sync()
                                        }
                                    }
                                    if (continuation.isActive) continuation.resume(Unit)
                                } catch (error: CancellationException) {
                                    // copyPayload throws this when active() turns false, and it is
                                    // passed on as a cancellation rather than a download error.
                                    continuation.cancel(error)
                                } catch (error: Exception) {
                                    // Failed response checks, size or hash mismatches and I/O
                                    // errors end up here.
                                    if (continuation.isActive) {
                                        continuation.resumeWithException(
                                            CustodyApkDownloadException(),
                                        )
                                    }
                                } finally {
                                    // Cleared so a later cancellation does not close a response
                                    // that use has already closed.
                                    responseInUse.set(null)
                                }
                            }
                        })
                    } catch (error: Exception) {
                        // enqueue itself may throw; the call is canceled and the stream closed
                        // before the error is reported.
                        call.cancel()
                        runCatching { output.close() }
                        if (continuation.isActive) {
                            continuation.resumeWithException(CustodyApkDownloadException())
                        }
                    }
                }
            }
        } catch (error: TimeoutCancellationException) {
            // Same mapping as in download: the request timeout becomes a download error unless the
            // caller was canceled.
            currentCoroutineContext().ensureActive()
            failure = CustodyApkDownloadException()
        } catch (error: CancellationException) {
            failure = error
        } catch (error: Exception) {
            currentCoroutineContext().ensureActive()
            failure = CustodyApkDownloadException()
        } finally {
            // Closes output even when the callback never ran.
            runCatching { output.close() }
        }
        failure?.let { throw it }
    }

    companion object {
        /**
         * 300000 ms is five minutes.
         */
        const val TOTAL_BUDGET_MS: Long = 300_000
        /**
         * 32 MiB, or 33,554,432 bytes.
         */
        const val FREE_SPACE_RESERVE_BYTES: Long = 32L * 1_048_576L

        /**
         * Redirects, retries, cookies, authentication and caching are all off, so a 3xx response
         * reaches validateResponse and fails its status check. The call timeout equals the total
         * budget, and connect, read and write are each capped at 30 s.
         */
        internal fun newHttpClient(): OkHttpClient = OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES)
            .authenticator(Authenticator.NONE)
            .proxyAuthenticator(Authenticator.NONE)
            .followRedirects(false)
            .followSslRedirects(false)
            .retryOnConnectionFailure(false)
            .cache(null)
            .callTimeout(TOTAL_BUDGET_MS, TimeUnit.MILLISECONDS)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()

        /**
         * Throws IllegalStateException on any mismatch. Ranges: versionCode 1 to 2147483647, a
         * version of 1 to 80 characters starting with a letter or digit, bytes 1 to 134217728 (128
         * MiB), and a hash of exactly 64 lowercase hex digits.
         */
        internal fun requestFor(release: CustodyRelease, packageName: String): Request {
            check(packageName == "com.dorvonor.carrier.custodypreview")
            check(release.versionCode in 1L..Int.MAX_VALUE.toLong())
            check(Regex("[A-Za-z0-9][A-Za-z0-9._+\\-]{0,79}").matches(release.version))
            check(release.bytes in 1L..134_217_728L)
            check(Regex("[a-f0-9]{64}").matches(release.sha256))
            // For example, versionCode 42 gives "/gps-custody-preview-42.apk", and both download
            // and downloadUrl must match the values built from it exactly.
            val path = "/gps-custody-preview-${release.versionCode}.apk"
            check(release.download == path)
            val url = "https://updates.example$path"
            check(release.downloadUrl == url)
            // Accept-Encoding identity asks for an uncompressed body, so the received byte count
            // can match release.bytes.
            val request = Request.Builder()
                .url(url)
                .get()
                .header(
                    "Accept",
                    "application/vnd.android.package-archive, application/octet-stream",
                )
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache")
                .build()
            // Confirms that the parsed URL is HTTPS and serializes back to exactly the expected
            // string.
            check(request.url.isHttps && request.url.toString() == url)
            return request
        }

        internal fun validateResponse(
            response: Response,
            request: Request,
            release: CustodyRelease,
        ) {
            // Exactly 200 with no prior response, which rules out any followed redirect or
            // authentication retry.
            check(response.code == 200 && response.priorResponse == null)
            check(response.request.url == request.url)
            val contentTypes = response.headers.values("Content-Type")
            check(contentTypes.size == 1)
            // Parameters are dropped and the case is folded, so "Application/Octet-Stream; x=y"
            // becomes "application/octet-stream".
            val mediaType = contentTypes.single().substringBefore(';').trim()
                .lowercase(Locale.ROOT)
            check(mediaType in setOf(
                "application/vnd.android.package-archive", "application/octet-stream",
            ))
            val encodings = response.headers.values("Content-Encoding")
            // A missing Content-Encoding is accepted; if one is present, it must be a single
            // "identity".
            if (encodings.isNotEmpty()) {
                check(encodings.size == 1 && encodings.single().trim().lowercase(Locale.ROOT) == "identity")
            }
            val declaredLength = response.headers.values("Content-Length")
            check(declaredLength.size <= 1)
            // An absent Content-Length is allowed; a present one must be decimal with no leading
            // zero and equal release.bytes.
            declaredLength.forEach { value ->
                check(Regex("[1-9][0-9]*").matches(value))
                check(value.toLongOrNull() == release.bytes)
            }
            val body = checkNotNull(response.body)
            // OkHttp reports -1 when the length is unknown; any known length must match.
            check(body.contentLength() == -1L || body.contentLength() == release.bytes)
        }

        /**
         * Copies in 64 KiB chunks while hashing. It returns only at end of stream with exactly
         * release.bytes copied and a matching SHA-256. It throws CancellationException whenever
         * active() is false and IllegalStateException on any mismatch.
         */
        internal fun copyPayload(
            input: InputStream,
            output: OutputStream,
            release: CustodyRelease,
            onProgress: (received: Long, total: Long) -> Unit,
            active: () -> Boolean,
            nanoTime: () -> Long = System::nanoTime,
        ) {
            check(release.bytes in 1L..134_217_728L)
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(64 * 1024)
            // nanoTime can be injected, which makes the progress throttle testable.
            var lastProgressNs = nanoTime()
            try {
                if (!active()) throw CancellationException()
                var copied = 0L
                onProgress(0, release.bytes)
                while (active()) {
                    // Asking for one byte more than remains exposes oversized payloads.
                    val limit = minOf(buffer.size.toLong(), release.bytes - copied + 1L)
                    // limit is at least 1, since copied never passes release.bytes.
                    val read = input.read(buffer, 0, limit.toInt())
                    if (read == -1) {
                        // A short body fails here; together with the size checks below, the hash
                        // covers exactly release.bytes bytes.
                        check(copied == release.bytes)
                        // Lowercase two-digit hex per byte, the same format that requestFor
                        // requires of release.sha256.
                        val actualSha256 = digest.digest().joinToString(separator = "") { byte ->
                            "%02x".format(byte.toInt() and 0xff)
                        }
                        check(actualSha256 == release.sha256)
                        return
                    }
                    // A zero-byte read would loop without progress.
                    check(read > 0)
                    copied += read.toLong()
                    // For example, with bytes 100000 and copied 98304, limit is min(65536, 1697) =
                    // 1697; a read of all 1697 makes copied 100001 and fails here.
                    check(copied <= release.bytes)
                    check(copied <= 134_217_728L)
                    // Checked before hashing and writing, so a canceled attempt writes no further
                    // chunk.
                    if (!active()) throw CancellationException()
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                    val now = nanoTime()
                    // Progress is reported at most once per 200 ms (200,000,000 ns).
                    if (now - lastProgressNs >= 200_000_000L) {
                        if (!active()) throw CancellationException()
                        onProgress(copied, release.bytes)
                        lastProgressNs = now
                    }
                }
                // The loop ends only when active() is false.
                throw CancellationException()
            } finally {
                // Zeroes the buffer on every exit so payload bytes do not stay in memory.
                buffer.fill(0)
            }
        }
    }
}
