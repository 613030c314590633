package com.dorvonor.carrier.update

import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Request

/**
 * Fetches the custody-preview release manifest (CustodyReleasePolicy.MANIFEST) and hands it to
 * CustodyReleasePolicy.parse. Policy refusals keep their own exception; every transport failure is
 * one CustodyReleaseClientException.
 */
internal class CustodyReleaseClient(
    private val calls: Call.Factory = CustodyApkDownloader.newHttpClient(),
) {
    suspend fun latest(packageName: String): CustodyRelease = withContext(Dispatchers.IO) {
        // Refused before any request when this build is not the preview package.
        CustodyReleasePolicy.requireSupportedPackage(packageName)
        val raw = try {
            val request = Request.Builder()
                .url(CustodyReleasePolicy.MANIFEST)
                .get()
                .header("Accept", "application/json")
                .header("Accept-Encoding", "identity")
                .header("Cache-Control", "no-cache")
                .build()
            calls.newCall(request).execute().use { response ->
                check(response.code == 200 && response.priorResponse == null)
                val output = ByteArrayOutputStream()
                checkNotNull(response.body).byteStream().use { input ->
                    val buffer = ByteArray(4096)
                    // Stops reading once past the limit; an oversized manifest then fails the
                    // policy's size check instead of being cut short.
                    while (output.size() <= CustodyReleasePolicy.MAX_MANIFEST_BYTES) {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                    }
                }
                output.toString(Charsets.UTF_8.name())
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            throw CustodyReleaseClientException()
        }
        CustodyReleasePolicy.parse(raw, packageName)
    }
}
