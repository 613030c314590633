/*
 * Drives an in-app update flow as a ViewModel: it fetches the latest release, downloads a verified
 * APK, opens an Android package installer session and tracks the outcome, all published through
 * one StateFlow of CustodyUpdateState. Each user action goes through run, which does nothing while
 * the state reports busy or supported is false; otherwise it stamps a phase, launches the work on
 * a main-thread scope and resets the phase afterwards. Most actions first call hasPending, so a
 * leftover installer session blocks new work. An install lease is held in installLease from
 * prepareInstall until the session ends, while confirmation, attempt and sessionId mirror the
 * current installer attempt as events and stored results arrive.
 */
package com.dorvonor.carrier.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.lifecycle.ViewModel
import com.dorvonor.carrier.tracking.TrackingRuntime
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CustodyUpdateModel(context: Context) : ViewModel() {
    /**
     * Only the application context is kept, so the model never holds on to the Activity or other
     * Context it was built with.
     */
    internal val app = context.applicationContext
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so the event collector
     * started in init keeps running after another coroutine fails.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val mutableState = MutableStateFlow(CustodyUpdateState())
    val state: StateFlow<CustodyUpdateState> = mutableState.asStateFlow()

    // This test build never takes part in public updates.
    val supported = false
    /**
     * Job of the most recent run call; each run replaces it, and cancelDownload cancels it.
     */
    private var operation: Job? = null
    /**
     * Set only from a successful tryAcquireInstall in prepareInstall; releaseLease closes it and
     * nulls it, so the same lease is not closed twice through this field.
     */
    private var installLease: AutoCloseable? = null
    /**
     * Stored installer confirmation; it is handed out only as copies, so callers cannot change it.
     */
    internal var confirmation: Intent? = null
    internal var attempt: CustodyInstallAttempt? = null
    internal var sessionId: Int? = null
    /**
     * APK from the last completed download; it is cleared whenever the release it was downloaded
     * for no longer matches the published one.
     */
    private var apk: VerifiedCustodyApk? = null
    /**
     * With supported false, run returns at once, so every action built on it leaves the state
     * unchanged and only this message is shown.
     */
    init {
        if (!supported) {
            mutableState.value = CustodyUpdateState(
                message = "\uc774 \uc2dc\ud5d8\uc6a9 \uc571\uc740 \uacf5\uac1c \uc5c5\ub370\uc774\ud2b8 \ub300\uc0c1\uc774 \uc544\ub2d9\ub2c8\ub2e4. \uc2e4\uc81c \ubc30\uc1a1 \uc571\uc5d0\uc11c \uc5c5\ub370\uc774\ud2b8\ub97c \ud655\uc778\ud574 \uc8fc\uc138\uc694.",
            )
        }
        // Forwards each installer session event to CustodyInstallEventCollector for the life of
        // scope; onCleared stops it.
        scope.launch { CustodyInstallSessions.events.collect(CustodyInstallEventCollector(this@CustodyUpdateModel)) }
    }
    fun checkRelease() = run(CustodyUpdatePhase.CHECKING) {
        // A leftover installer session stops the check; hasPending has already written the state
        // message.
        if (hasPending()) return@run
        val release = CustodyReleaseClient().latest(app.packageName)
        val decision = CustodyReleasePolicy.compare(
                release,
                32L,
                "0.4.2-outdoor-v19",
            )
        // A different release means any held APK belongs to the old one, so it is dropped and
        // downloaded becomes false in the update below.
        if (mutableState.value.release != release) {
            apk = null
        }
        mutableState.update {
            it.copy(
                release = release,
                downloaded = apk != null,
                received = 0L,
                message = when (decision) {
                    CustodyReleaseDecision.NEWER -> "\uc0c8 \ubc84\uc804\uc774 \uc788\uc2b5\ub2c8\ub2e4. \ub2ec\ub77c\uc9c4 \ub0b4\uc6a9\uc744 \ud655\uc778\ud558\uace0 \ub2e4\uc6b4\ub85c\ub4dc\ud574 \uc8fc\uc138\uc694."
                    CustodyReleaseDecision.SAME -> "\uacf5\uac1c\ub41c \ubc84\uc804\uacfc \uac19\uc740 \ubc84\uc804\uc744 \uc0ac\uc6a9 \uc911\uc785\ub2c8\ub2e4."
                    CustodyReleaseDecision.OLDER -> "\ud604\uc7ac \uc124\uce58\ubcf8\uc774 \uacf5\uac1c\ub41c \ubc84\uc804\ubcf4\ub2e4 \uc0c8\ub86d\uc2b5\ub2c8\ub2e4. \uc774\uc804 \ubc84\uc804\uc73c\ub85c \ubc14\uafb8\uc9c0 \ub9c8\uc138\uc694."
                },
            )
        }
    }

    fun download() = run(CustodyUpdatePhase.DOWNLOADING) {
        if (hasPending()) return@run
        val release = mutableState.value.release
            ?: return@run
        // Refuses to download unless the release compares as NEWER against the same fixed values
        // checkRelease uses; a failed check throws IllegalStateException, which run turns into the
        // state message.
        check(
            CustodyReleasePolicy.compare(
                release,
                32L,
                "0.4.2-outdoor-v19",
            ) == CustodyReleaseDecision.NEWER,
        ) { "Check failed." }
        mutableState.update {
            it.copy(
                received = 0L,
                message = "\uc0c8 \ubc84\uc804\uc744 \ub2e4\uc6b4\ub85c\ub4dc\ud558\uace0 \uc788\uc2b5\ub2c8\ub2e4. \ub2e4\uc6b4\ub85c\ub4dc \uc911\uc5d0\ub294 \uc774 \ud654\uba74\uc744 \uc5f4\uc5b4 \ub450\uc138\uc694.",
            )
        }
        // Job of this run coroutine, always present inside scope.launch; it is passed with each
        // progress value so DownloadProgressUpdate can relate the callback to this download.
        val runningJob = coroutineContext[Job]!!
        // Each progress callback starts its own coroutine on scope instead of changing state
        // inline; apk is assigned only once download returns.
        apk = CustodyApkDownloader().download(app, release) { received, _ ->
            scope.launch { DownloadProgressUpdate(runningJob, this@CustodyUpdateModel, received, release).update() }
        }
        // Reached only when download returned without throwing; a failure or cancelDownload skips
        // this and leaves downloaded unchanged.
        mutableState.update {
            it.copy(
                downloaded = true,
                message = "\ub2e4\uc6b4\ub85c\ub4dc \uc644\ub8cc \u00b7 \ud30c\uc77c\uacfc \uc571 \uc11c\uba85\uc744 \ud655\uc778\ud588\uc2b5\ub2c8\ub2e4. \uc6b4\ud589\uc744 \ub9c8\uce5c \ub4a4 \uc124\uce58\ud574 \uc8fc\uc138\uc694.",
            )
        }
    }

    fun prepareInstall() = run(CustodyUpdatePhase.PREPARING) {
        if (hasPending()) return@run
        // Permission is checked before the lease is taken, so a missing install-source permission
        // never holds the lease; returnedToApp refreshes needsPermission later.
        if (!app.packageManager.canRequestPackageInstalls()) {
            mutableState.update {
                it.copy(
                    needsPermission = true,
                    message = "Android \uc124\uc815\uc5d0\uc11c \uc774 \uc571\uc758 \u2018\uc774 \ucd9c\ucc98 \ud5c8\uc6a9\u2019\uc744 \ucf1c \uc8fc\uc138\uc694. \ub3cc\uc544\uc628 \ub4a4 \uc124\uce58 \ubc84\ud2bc\uc744 \ub2e4\uc2dc \ub20c\ub7ec\uc57c \uc124\uce58\uac00 \uc9c4\ud589\ub429\ub2c8\ub2e4.",
                )
            }
            return@run
        }
        // A missing release or APK ends the call silently with no message, so checkRelease and
        // download must have completed first.
        val initialRelease = mutableState.value.release
            ?: return@run
        val verifiedApk = apk ?: return@run
        val lease = CustodyUpdateAdmission.tryAcquireInstall()
        // Null means admission is held elsewhere; nothing was acquired, so only a message is set
        // and nothing needs releasing.
        if (lease == null) {
            mutableState.update {
                it.copy(
                    message = "\uc9c4\ud589 \uc911\uc778 \uc5c5\ubb34\uac00 \uc788\uc2b5\ub2c8\ub2e4. GPS \uacf5\uc720\uc640 \uc804\uc1a1\u00b7QR \ud655\uc778\uc744 \ub9c8\uce5c \ub4a4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.",
                )
            }
            return@run
        }
        installLease = lease
        var sessionOpened = false
        try {
            val status = TrackingRuntime.state.value
            // GPS counts as idle only with no active session, no resume in preparation and zero
            // queued locations; any one of these blocks the install.
            val gpsIdle = status.activeSession == null &&
                !status.preparingResume &&
                status.queuedLocationCount == 0
            if (!gpsIdle) {
                mutableState.update {
                    it.copy(
                        message = "GPS \uacf5\uc720 \ub610\ub294 \ubbf8\uc804\uc1a1 \uae30\ub85d\uc774 \ub0a8\uc544 \uc788\uc2b5\ub2c8\ub2e4. \uc5c5\ubb34 \ud654\uba74\uc5d0\uc11c \uc885\ub8cc\u00b7\uc804\uc1a1\uc744 \ub9c8\uccd0 \uc8fc\uc138\uc694.",
                    )
                }
                return@run
            }
            // The records check runs here and again after the network fetch below, so a record
            // created while the release is fetched still blocks the install.
            val risk = CustodyInstallRecords.check(app)
            if (!risk.allowed) {
                mutableState.update {
                    it.copy(
                        message = risk.message ?: "\ub0a8\uc544 \uc788\ub294 \uc5c5\ubb34 \uae30\ub85d\uc744 \uba3c\uc800 \ud655\uc778\ud574 \uc8fc\uc138\uc694.",
                    )
                }
                return@run
            }
            mutableState.update {
                it.copy(
                    message = "\ubbf8\uacb0 \uae30\ub85d\uacfc \ucd5c\uc2e0 \ubc30\ud3ec \uc815\ubcf4\ub97c \ud655\uc778\ud558\uace0 \uc124\uce58 \ud30c\uc77c\uc744 \uc900\ube44\ud569\ub2c8\ub2e4.",
                )
            }
            // Release info is fetched again; if it changed since the download, the verified APK no
            // longer matches it, so the APK is dropped and the user must check and download again.
            val latest = CustodyReleaseClient().latest(app.packageName)
            if (latest != initialRelease) {
                apk = null
                mutableState.update {
                    it.copy(
                        release = latest,
                        downloaded = false,
                        message = "\ubc30\ud3ec \uc815\ubcf4\uac00 \ubc14\ub00c\uc5c8\uc2b5\ub2c8\ub2e4. \uc0c8 \ubc84\uc804\uc744 \ub2e4\uc2dc \ud655\uc778\ud558\uace0 \ub2e4\uc6b4\ub85c\ub4dc\ud574 \uc8fc\uc138\uc694.",
                    )
                }
                return@run
            }
            val freshRisk = CustodyInstallRecords.check(app)
            if (!freshRisk.allowed) {
                mutableState.update {
                    it.copy(
                        message = freshRisk.message ?: "\ub0a8\uc544 \uc788\ub294 \uc5c5\ubb34 \uae30\ub85d\uc744 \uba3c\uc800 \ud655\uc778\ud574 \uc8fc\uc138\uc694.",
                    )
                }
                return@run
            }
            // If prepare throws, sessionOpened stays false and the finally block frees the lease;
            // once it returns, sessionOpened is set and the session keeps the lease.
            val pendingAttempt = CustodyInstallSessions.prepare(
                app,
                verifiedApk,
                initialRelease,
            )
            attempt = pendingAttempt
            sessionId = pendingAttempt.sessionId
            sessionOpened = true
            mutableState.update {
                it.copy(
                    pendingInstall = true,
                    needsPermission = false,
                    lastInstallResult = null,
                    message = "Android \uc124\uce58 \ud655\uc778\uc744 \uc900\ube44\ud558\uace0 \uc788\uc2b5\ub2c8\ub2e4. \uc0c8 \ubc30\uc1a1\uc740 \uc124\uce58\uac00 \ub05d\ub098\uac70\ub098 \ucde8\uc18c\ub41c \ub4a4 \uc2dc\uc791\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4.",
                )
            }
            // The installer may have posted its pending-user-action event before this read;
            // matching both sessionId and attempt id keeps a stale event from an earlier attempt
            // from being taken as this one's confirmation.
            val event = CustodyInstallSessions.events.value
            if (event?.sessionId == pendingAttempt.sessionId &&
                event.attemptId == pendingAttempt.id &&
                event.status == PackageInstaller.STATUS_PENDING_USER_ACTION
            ) {
                // Intent(Intent) makes a copy, so the stored confirmation is separate from the one
                // held by the event.
                confirmation = event.confirmation?.let(::Intent)
                mutableState.update {
                    it.copy(
                        canConfirm = confirmation != null,
                        message = "\uc124\uce58 \uc900\ube44\uac00 \ub05d\ub0ac\uc2b5\ub2c8\ub2e4. Android \ud655\uc778 \ud654\uba74\uc5d0\uc11c \uc5c5\ub370\uc774\ud2b8\ub97c \uc2b9\uc778\ud574 \uc8fc\uc138\uc694.",
                    )
                }
            }
        } finally {
            // Once this call opens an installer session, that session holds the lease, so it is kept
            // until the session's terminal event, cancelInstall, returnedToApp or
            // refreshAfterInstaller releases it; every early return before that point frees it
            // here.
            if (!sessionOpened) {
                releaseLease()
            }
        }
    }

    /**
     * Each call returns a new copy, so a caller adding flags or extras does not change the stored
     * Intent; returns null when no confirmation is held.
     */
    fun confirmationIntent(): Intent? = confirmation?.let(::Intent)

    /**
     * Only the message changes; the session, lease and confirmation stay as they are, leaving
     * cancelInstall as the way out.
     */
    fun confirmationLaunchFailed() = mutableState.update {
        it.copy(
            message = "\uc124\uce58 \ud655\uc778 \ud654\uba74\uc744 \uc5f4\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uc124\uce58 \uc900\ube44\ub97c \ucde8\uc18c\ud55c \ub4a4 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.",
        )
    }

    /**
     * needsPermission is refreshed first and the stored result reread; the lease, confirmation and
     * sessionId are dropped only when no session remains pending.
     */
    fun returnedToApp() {
        if (!supported || mutableState.value.busy) return
        run(CustodyUpdatePhase.CHECKING) {
            val allowed = app.packageManager.canRequestPackageInstalls()
            mutableState.update { it.copy(needsPermission = !allowed) }
            restoreInstallResult()
            if (hasPending()) return@run
            releaseLease()
            confirmation = null
            sessionId = null
            mutableState.update {
                it.copy(
                    canConfirm = false,
                )
            }
        }
    }

    /**
     * Cancels any pending session, then drops the local session state and the lease before
     * rereading results, and picks the message by whether a result was recorded. onCancelled runs
     * after the state update, and never if run refused to start or an earlier step threw.
     */
    fun cancelInstall(onCancelled: () -> Unit = {}) = run(CustodyUpdatePhase.CHECKING) {
        CustodyInstallSessions.cancelPending(app)
        confirmation = null
        sessionId = null
        releaseLease()
        restoreInstallResult()
        mutableState.update {
            it.copy(
                pendingInstall = false,
                canConfirm = false,
                message = if (it.lastInstallResult != null) {
                    "\uc124\uce58 \uc791\uc5c5\uc774 \uc885\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \ud655\uc778\ub41c \uc124\uce58 \uacb0\uacfc\ub294 \u2018\ucd5c\uadfc \uc5c5\ub370\uc774\ud2b8\u2019\uc5d0\uc11c \ubcfc \uc218 \uc788\uc2b5\ub2c8\ub2e4."
                } else {
                    "\uc124\uce58 \uc791\uc5c5\uc774 \uc885\ub8cc\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uc571 \uc815\ubcf4\uc5d0\uc11c \ud604\uc7ac \ubc84\uc804\uc744 \ud655\uc778\ud560 \uc218 \uc788\uc2b5\ub2c8\ub2e4."
                },
            )
        }
        onCancelled()
    }

    fun cancelDownload() {
        // Cancels only while the phase shows a download in progress, so a check or install job
        // held in operation is never cancelled here; run rethrows the cancellation, sets no error
        // message and resets the phase.
        if (mutableState.value.phase in setOf(
                CustodyUpdatePhase.DOWNLOADING,
                CustodyUpdatePhase.VERIFYING,
            )
        ) {
            operation?.cancel()
        }
    }

    fun recoverInstallResult() = run(CustodyUpdatePhase.CHECKING) {
        // Runs only when restoreInstallResult has flagged a damaged receipt and no session is
        // pending.
        if (!mutableState.value.canRecoverInstallResult) return@run
        if (hasPending()) return@run
        // This lease is local and closed in finally, never stored in installLease, so releaseLease
        // cannot touch it.
        val lease = CustodyUpdateAdmission.tryAcquireInstall()
        if (lease == null) {
            mutableState.update {
                it.copy(
                    message = "\uc9c4\ud589 \uc911\uc778 \uc5c5\ubb34\ub97c \ub9c8\uce5c \ub4a4 \uc5c5\ub370\uc774\ud2b8 \uae30\ub85d\uc744 \uc815\ub9ac\ud574 \uc8fc\uc138\uc694.",
                )
            }
            return@run
        }
        try {
            // Recovery runs on IO; attempt, sessionId and confirmation are cleared only if it
            // returns without throwing.
            withContext(Dispatchers.IO) { InterruptedAttemptRecoverer(this@CustodyUpdateModel).recover() }
            attempt = null
            sessionId = null
            confirmation = null
            mutableState.update {
                it.copy(
                    canConfirm = false,
                    lastInstallResult = null,
                    canRecoverInstallResult = false,
                    message = "\ubd88\uc644\uc804\ud55c \uc5c5\ub370\uc774\ud2b8 \uae30\ub85d\uc744 \ubcc4\ub3c4\ub85c \ubcf4\uad00\ud588\uc2b5\ub2c8\ub2e4. \ubc30\uc1a1 \uae30\ub85d\uc740 \ubcc0\uacbd\ud558\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4. \uacf5\uac1c \ubc84\uc804\uc744 \ub2e4\uc2dc \ud655\uc778\ud574 \uc8fc\uc138\uc694.",
                )
            }
        } finally {
            lease.close()
        }
    }

    /**
     * Queries CustodyInstallSessions on IO and writes pendingInstall either way, so callers can
     * return right after a true result; the message depends on whether a confirmation is still
     * held.
     */
    private suspend fun hasPending(): Boolean {
        val pending = withContext(Dispatchers.IO) {
            CustodyInstallSessions.hasPending(app)
        }
        if (pending) {
            mutableState.update {
                it.copy(
                    pendingInstall = true,
                    message = if (confirmation != null) {
                        "Android \uc124\uce58 \ud655\uc778\uc774 \ub0a8\uc544 \uc788\uc2b5\ub2c8\ub2e4. \uc2b9\uc778\ud558\uac70\ub098 \uc124\uce58 \uc900\ube44\ub97c \ucde8\uc18c\ud574 \uc8fc\uc138\uc694."
                    } else {
                        "\uc774\uc804\uc5d0 \uc2dc\uc791\ud55c \uc124\uce58 \uc791\uc5c5\uc774 \ub0a8\uc544 \uc788\uc2b5\ub2c8\ub2e4. \uc124\uce58 \uc900\ube44\ub97c \ucde8\uc18c\ud55c \ub4a4 \ub2e4\uc2dc \uc9c4\ud589\ud574 \uc8fc\uc138\uc694."
                    },
                )
            }
        } else {
            mutableState.update { it.copy(pendingInstall = false) }
        }
        return pending
    }

    /**
     * Unlike returnedToApp, it checks for a pending session before rereading results, so while a
     * session is still open the stored attempt and confirmation are left alone.
     */
    internal fun refreshAfterInstaller() {
        if (mutableState.value.busy) return
        run(CustodyUpdatePhase.CHECKING) {
            if (hasPending()) return@run
            releaseLease()
            restoreInstallResult()
            confirmation = null
            sessionId = null
            mutableState.update {
                it.copy(
                    canConfirm = false,
                )
            }
        }
    }

    private suspend fun restoreInstallResult() {
        val result = CustodyInstallResults.read(app)
        // A recorded attempt that differs from the held one means the confirmation belongs to
        // another attempt: held id A and recorded id B give confirmation null and canConfirm
        // false, while matching ids keep it.
        if (attempt?.id != result.attempt?.id) confirmation = null
        attempt = result.attempt
        sessionId = result.attempt?.sessionId
        mutableState.update {
            it.copy(
                canConfirm = confirmation != null,
                lastInstallResult = result.message,
                canRecoverInstallResult = result.damagedReceipt,
            )
        }
    }

    private fun run(phase: CustodyUpdatePhase, block: suspend () -> Unit) {
        // Keeps actions from overlapping: a busy state or supported false makes the call do
        // nothing and launch nothing.
        if (!supported || mutableState.value.busy) return
        mutableState.update {
            it.copy(
                phase = phase,
            )
        }
        operation = scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any other exception's message becomes the user message, with a generic fallback
                // when it has none.
                mutableState.update { it.copy(message = e.message ?: "\uc5c5\ub370\uc774\ud2b8\ub97c \uc9c4\ud589\ud558\uc9c0 \ubabb\ud588\uc2b5\ub2c8\ub2e4. \uc5f0\uacb0 \uc0c1\ud0dc\uc640 \uc800\uc7a5 \uacf5\uac04\uc744 \ud655\uc778\ud558\uace0 \ub2e4\uc2dc \uc2dc\ub3c4\ud574 \uc8fc\uc138\uc694.") }
            } finally {
                // The phase is reset only if it is still this call's phase or VERIFYING, so a
                // phase set since then by other code is not overwritten.
                mutableState.update {
                    // A download's progress moves it on to VERIFYING (DownloadProgressUpdate), which ends with it.
                    if (it.phase == phase || it.phase == CustodyUpdatePhase.VERIFYING) it.copy(phase = CustodyUpdatePhase.IDLE) else it
                }
            }
        }
    }

    /**
     * Repeated calls are harmless: after the first, installLease is null and nothing more is
     * closed.
     */
    private fun releaseLease() {
        installLease?.close()
        installLease = null
    }

    override fun onCleared() {
        // Cancels all work, then releases the lease once the scope's job and its children have
        // completed; if the job has already completed, the handler runs at once.
        scope.cancel()
        scope.coroutineContext[Job]?.invokeOnCompletion { releaseLease() }
    }
}
