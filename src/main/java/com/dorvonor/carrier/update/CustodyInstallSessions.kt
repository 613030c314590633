/*
 * Stages and commits a self-update of this app through PackageInstaller, then publishes the
 * installer's answer. prepare checks the release and streams the verified APK into a new session
 * while re-hashing it. It saves an attempt record and commits with a broadcast callback; if
 * anything fails before the commit, the session is abandoned. accept turns the returned broadcast
 * into a CustodyInstallEvent held in a StateFlow, which keeps only the latest event. cancelPending
 * abandons every session this app owns and clears that event.
 */
package com.dorvonor.carrier.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

object CustodyInstallSessions {
    /**
     * Upper bound on open sessions that pending tolerates; if there are more, it throws rather
     * than abandoning them.
     */
    internal const val SESSION_LIMIT = 16
    /**
     * Shared by accept, which sets it, and cancelPending, which clears it; null means no result is
     * held.
     */
    private val mutableEvent = MutableStateFlow<CustodyInstallEvent?>(null)
    internal val events = mutableEvent.asStateFlow()

    /**
     * Any failure to query counts as pending, so callers such as prepare refuse to start when the
     * state is unknown.
     */
    fun hasPending(context: Context): Boolean = try {
        context.packageManager.packageInstaller.mySessions.isNotEmpty()
    } catch (_: Exception) { true }

    internal fun pending(context: Context): List<Int> {
        requireSupported(context)
        val sessions = context.packageManager.packageInstaller.mySessions
        // Throws IllegalStateException if more than SESSION_LIMIT sessions exist or any session
        // names a different package.
        check(sessions.size <= SESSION_LIMIT && sessions.all { it.appPackageName == context.packageName })
        return sessions.map { it.sessionId }
    }

    internal suspend fun cancelPending(context: Context) = withContext(Dispatchers.IO) {
        pending(context).forEach { context.packageManager.packageInstaller.abandonSession(it) }
        // Confirms the abandons took effect before dropping the last event, so a failed cancel
        // keeps the old result visible.
        check(!hasPending(context))
        mutableEvent.value = null
    }

    internal suspend fun prepare(
        context: Context,
        apk: VerifiedCustodyApk,
        release: CustodyRelease,
    ): CustodyInstallAttempt = withContext(Dispatchers.IO) {
        requireSupported(context)
        // Allows only one session at a time: prepare refuses to start while any session from this
        // app is still open.
        check(context.packageManager.canRequestPackageInstalls() && !hasPending(context))
        val verified = CustodyApkVerifier.verify(context, apk.validatedFile, release)
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(verified.bytes)
            if (Build.VERSION.SDK_INT >= 31) {
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
            }
        }
        // Tracked outside the try so the finally block knows whether a created session must be
        // abandoned.
        var sessionId: Int? = null
        var committed = false
        try {
            // Stops before a session exists if the caller was cancelled during verification.
            currentCoroutineContext().ensureActive()
            val newSessionId = installer.createSession(params)
            sessionId = newSessionId
            val attempt = CustodyInstallAttempt(
                id = UUID.randomUUID().toString(),
                sessionId = newSessionId,
                fromCode = verified.previousVersionCode,
                target = CustodyApkIdentity(
                    verified.packageName,
                    verified.versionCode,
                    verified.versionName,
                    verified.signerSha256,
                ),
                bytes = verified.bytes,
                sha256 = verified.sha256,
            )
            installer.openSession(newSessionId).use { session ->
                val digest = MessageDigest.getInstance("SHA-256")
                // Counts the bytes actually streamed so a file that changed after verification is
                // caught.
                var copied = 0L
                FileInputStream(verified.validatedFile).use { input ->
                    session.openWrite("base.apk", 0, verified.bytes).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            // A zero-length read into a non-empty buffer would loop forever, so it
                            // is rejected.
                            check(read > 0)
                            copied += read
                            // Stops as soon as the file grows past the verified size, before
                            // writing the extra bytes.
                            check(copied <= verified.bytes)
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                        check(copied == verified.bytes)
                        // Formats the digest as lowercase hex, two characters per byte; a byte of
                        // -1 masks to 0xff and becomes "ff".
                        check(digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } == verified.sha256)
                        session.fsync(output)
                    }
                }
                currentCoroutineContext().ensureActive()
                // The attempt is stored before the commit, so the result broadcast can be matched
                // to a saved record by its id.
                CustodyInstallAttemptStore(context).write(attempt)
                currentCoroutineContext().ensureActive()
                // The session id is the PendingIntent request code, so each session gets its own
                // PendingIntent. The data URI carries the attempt id back to accept.
                session.commit(
                    PendingIntent.getBroadcast(
                        context,
                        newSessionId,
                        Intent(context, CustodyInstallReceiver::class.java)
                            .setAction("${context.packageName}.CUSTODY_INSTALL_RESULT")
                            .setData(Uri.parse("custody-install://result/${attempt.id}")),
                        PendingIntent.FLAG_UPDATE_CURRENT or (
                            if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                        ),
                    ).intentSender,
                )
                // Set only after commit returns, so an exception from commit still leads to the
                // abandon in finally.
                committed = true
            }
            attempt
        } finally {
            // runCatching keeps a failed abandon from replacing the exception that is already
            // propagating.
            if (!committed) sessionId?.let { runCatching { installer.abandonSession(it) } }
        }
    }

    internal fun accept(context: Context, intent: Intent) {
        // Installer results are only accepted by the preview package.
        if (context.packageName != "com.dorvonor.carrier.custodypreview") return
        if (intent.action != "${context.packageName}.CUSTODY_INSTALL_RESULT") return
        // The path must round-trip unchanged through UUID.fromString, so only canonical lowercase
        // ids pass. A path of "/ABC…" or one with extra segments yields null.
        val attemptId = intent.data?.takeIf { it.scheme == "custody-install" && it.host == "result" }
            ?.path?.removePrefix("/")
            ?.takeIf { path -> runCatching { UUID.fromString(path).toString() }.getOrNull() == path }
        // Missing extras fall back to -1 and Int.MIN_VALUE, and the check below rejects both.
        val sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Int.MIN_VALUE)
        if (attemptId == null || sessionId < 0 || status !in setOf(
                PackageInstaller.STATUS_PENDING_USER_ACTION,
                PackageInstaller.STATUS_SUCCESS,
                PackageInstaller.STATUS_FAILURE,
                PackageInstaller.STATUS_FAILURE_ABORTED,
                PackageInstaller.STATUS_FAILURE_BLOCKED,
                PackageInstaller.STATUS_FAILURE_CONFLICT,
                PackageInstaller.STATUS_FAILURE_INCOMPATIBLE,
                PackageInstaller.STATUS_FAILURE_INVALID,
                PackageInstaller.STATUS_FAILURE_STORAGE,
                PackageInstaller.STATUS_FAILURE_TIMEOUT,
            )
        ) return
        // Only a pending-user-action status carries a confirmation Intent; for every other status
        // it is null.
        val confirmation = if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            if (Build.VERSION.SDK_INT >= 33) {
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra(Intent.EXTRA_INTENT)
            }
        } else null
        // Overwrites any earlier event, so a collector that is slow to read sees only the newest
        // result.
        mutableEvent.value = CustodyInstallEvent(sessionId, attemptId, status, confirmation)
    }

    private fun requireSupported(context: Context) {
        CustodyReleasePolicy.requireSupportedPackage(context.packageName)
    }
}
