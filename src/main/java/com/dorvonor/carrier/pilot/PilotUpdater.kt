/*
 * Checks for, downloads and verifies self-updates of the app, then hands the APK to the system
 * installer. fetchRelease and latest read a small JSON manifest from one fixed origin and parse it
 * through PilotUpdatePolicy. download runs under a shared mutex: it rechecks installationBlocked,
 * reuses a cached APK that still verifies, or streams a fresh copy into a .part file and renames
 * it once verify passes. verify checks the file's size, its SHA-256 and its package identity and
 * signers against the installed app, and install runs verifyUpdate again just before launching the
 * installer.
 */
package com.dorvonor.carrier.pilot

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import com.dorvonor.carrier.tracking.ReturnTrackingPhase
import com.dorvonor.carrier.tracking.ReturnTrackingRuntime
import com.dorvonor.carrier.tracking.TrackingRuntime
import com.dorvonor.carrier.update.CustodyInstallRecords
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

// 자체 업데이터 — 최신 릴리스 확인 / SHA-256 대조 / Android 서명 일치 검증.
object PilotUpdater {
    /**
     * Every request must start with this origin followed by "/", because connection rejects any
     * other URL.
     */
    private const val ORIGIN = "https://pilot-updates.example"
    /**
     * Serializes downloads, so two callers never write the same .part file or delete each other's
     * destination at once.
     */
    private val mutex = Mutex()

    // 업데이트를 보류해야 하는 사유를 돌려준다. 보류할 필요가 없으면 null.
    suspend fun installationBlocked(context: Context): String? {
        // Reasons are checked in a fixed order, and the first non-null one is returned: the local
        // store, then the tracking runtimes, then the custody records.
        blocked(context)?.let { return it }
        // 트래킹 런타임과 반납 트래킹 런타임의 진행 상태도 확인한다.
        val tracking = TrackingRuntime.state.value
        val returnTracking = ReturnTrackingRuntime.state.value
        // Any single condition blocks the update, including even one queued location that has not
        // been sent.
        val trackingActive = tracking.hasTrackingActivity
            || tracking.activeSession != null
            || tracking.preparingResume
            || tracking.queuedLocationCount != 0
            || returnTracking.phase in setOf(
                ReturnTrackingPhase.PREPARING,
                ReturnTrackingPhase.TRACKING,
                ReturnTrackingPhase.PAUSING,
            )
        if (trackingActive) {
            return "배송과 GPS 공유·미전송 기록 처리를 마친 뒤 업데이트해 주세요."
        }
        // The custody records are consulted only after every other check has passed; a denial
        // without a message falls back to a generic text.
        val installRecord = CustodyInstallRecords.check(context)
        if (!installRecord.allowed) return installRecord.message ?: "배송 기록을 확인한 뒤 업데이트해 주세요."
        return null
    }

    // 로컬 저장소만 읽어 업데이트 보류 사유를 돌려준다.
    fun blocked(context: Context): String? =
        PilotStore(context).use { store ->
            val health = store.run()
            // The pending figure is one sum, so 2 pending records plus 1 pending share pass 3.
            // Collecting counts as active when the service is running or when the stored flag is
            // exactly the string "true".
            PilotUpdatePolicy.blockedReason(
                health?.optString("status"),
                store.pendingCount() + store.sharingPending(),
                store.get("pending_verify") != null,
                store.get("pending_start") != null,
                PilotService.running || store.get("collecting") == "true",
            )
        }

    /** The release manifest, fetched off the main thread. */
    suspend fun fetchRelease(context: Context): PilotRelease = withContext(Dispatchers.IO) { latest(context) }

    /** The APK of this release that download kept earlier, if it still verifies; null otherwise. */
    fun existingFile(context: Context, release: PilotRelease): File? =
        File(File(context.cacheDir, "pilot-updates"), "${release.code}-${release.sha256}.apk")
            .takeIf { it.isFile && runCatching { verify(context, it, release) }.isSuccess }

    /**
     * Checks the block and the file once more, then hands the APK to the system installer through
     * the FileProvider authority <applicationId>.pilot.updates; the user confirms there.
     */
    suspend fun install(activity: PilotUpdateActivity, file: File, release: PilotRelease) {
        // verifyUpdate runs on the IO dispatcher before any URI is built, so if it throws, the
        // installer is never started.
        withContext(Dispatchers.IO) { verifyUpdate(activity, file, release) }
        // getUriForFile throws unless this authority and the file's directory are declared in a
        // FileProvider configuration.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.pilot.updates", file)
        // The read grant lets the installer open the content URI, since it cannot read the app's
        // cache directory directly.
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    private fun connection(url: String): HttpURLConnection {
        // release.path is appended directly after ORIGIN, so a path that does not begin with "/"
        // fails this check.
        require(url.startsWith("$ORIGIN/"))
        return (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Redirects are not followed, so a 3xx response reaches the callers as a non-200 code
            // and fails there.
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 20_000
            useCaches = false
            setRequestProperty("Cache-Control", "no-cache")
        }
    }

    suspend fun latest(context: Context): PilotRelease {
        val connection = connection("$ORIGIN/release-latest.json")
        try {
            if (connection.responseCode != 200) {
                throw IllegalArgumentException("업데이트 서버에 연결하지 못했습니다. 잠시 뒤 다시 확인해 주세요.")
            }
            val output = ByteArrayOutputStream()
            connection.inputStream.use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    // Checking for cancellation between chunks lets a cancelled coroutine stop a
                    // slow read.
                    currentCoroutineContext().ensureActive()
                    val count = input.read(buffer)
                    if (count < 0) break
                    // The limit is checked before writing: with 30720 bytes already held, a
                    // 4096-byte chunk gives 34816, which exceeds 32768 and throws.
                    require(output.size() + count <= 32 * 1024) { "업데이트 정보가 너무 큽니다." }
                    output.write(buffer, 0, count)
                }
            }
            // The manifest is decoded as UTF-8 and parsed together with this app's package name.
            return PilotUpdatePolicy.parse(output.toByteArray().toString(Charsets.UTF_8), context.packageName)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Produces lowercase hex with two characters per byte, so a SHA-256 result is 64 characters
     * long.
     */
    private fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Uses longVersionCode on API 28 and above, and the int versionCode widened to Long on older
     * versions.
     */
    private fun code(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

    private fun signers(info: PackageInfo): Set<String> {
        @Suppress("DEPRECATION")
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            // The set of signers must come from the same API level branch as the flag in verify,
            // or this field is null and the result is an empty set.
            info.signingInfo?.apkContentsSigners
        else
            info.signatures
        // Each certificate becomes its SHA-256 hex, and duplicates collapse in the set.
        return signatures?.map { digest(it.toByteArray()) }?.toSet() ?: emptySet()
    }

    fun verify(context: Context, file: File, release: PilotRelease) {
        // The size is compared before hashing, so a truncated file fails quickly with the "not
        // fully downloaded" message.
        require(file.isFile && file.length() == release.bytes) { "설치 파일이 완전히 내려받아지지 않았습니다." }
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
        }
        // The comparison is against lowercase hex, so the manifest's sha256 only matches if it is
        // lowercase too.
        require(digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } == release.sha256) {
            "설치 파일 검증에 실패했습니다. 다시 다운로드해 주세요."
        }
        val manager = context.packageManager
        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val current = manager.getPackageInfo(context.packageName, flag)
        // A file the package manager cannot parse gives null here, and that is turned into an
        // error.
        val archive = manager.getPackageArchiveInfo(file.absolutePath, flag)
            ?: throw IllegalArgumentException("Android 설치 파일을 확인하지 못했습니다.")
        // The identity check receives both package names, both version codes and both signer sets,
        // and decides whether they match.
        PilotUpdatePolicy.validateIdentity(
            release,
            archive.packageName,
            current.packageName,
            code(archive),
            code(current),
            signers(archive),
            signers(current),
        )
    }

    suspend fun download(
        context: Context,
        release: PilotRelease,
        onProgress: suspend (Long) -> Unit,
    ): File = mutex.withLock {
        // error throws IllegalStateException carrying the blocking reason, so nothing is
        // downloaded while an update is held back.
        installationBlocked(context)?.let { error(it) }
        val directory = File(context.cacheDir, "pilot-updates")
        require(directory.isDirectory || directory.mkdirs()) { "설치 파일 저장 공간을 준비하지 못했습니다." }
        // Putting the code and the hash in the name keeps different releases from sharing one
        // cached file.
        val destination = File(directory, "${release.code}-${release.sha256}.apk")
        // 이미 받아둔 파일이 검증을 통과하면 재사용하고, 아니면 지우고 다시 받는다.
        if (destination.exists() && runCatching { verify(context, destination, release) }.isSuccess) {
            return destination
        }
        if (destination.exists()) {
            require(destination.delete()) { "이전 다운로드를 정리하지 못했습니다. 앱을 다시 열어 주세요." }
        }
        // Free space must be more than twice the size: a 50 MB release needs over 100 MB usable.
        require(directory.usableSpace > release.bytes * 2) { "업데이트를 위해 휴대폰 저장 공간을 확보해 주세요." }
        val partial = File(directory, "${release.code}-${release.sha256}.part")
        val connection = connection("$ORIGIN${release.path}")
        try {
            require(connection.responseCode == 200) { "설치 파일을 받지 못했습니다. 잠시 뒤 다시 시도해 주세요." }
            // A content length of -1 means the server did not state one, and that case is
            // accepted.
            require(connection.contentLengthLong < 0 || connection.contentLengthLong == release.bytes) {
                "안내된 설치 파일과 크기가 다릅니다."
            }
            var total = 0L
            var lastReport = 0L
            connection.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val count = input.read(buffer)
                        if (count < 0) break
                        total += count
                        // Stops as soon as the stream exceeds the declared size or the 128 MiB
                        // hard cap.
                        require(total <= release.bytes && total <= 128L * 1024 * 1024) {
                            "설치 파일 크기가 허용 범위를 넘었습니다."
                        }
                        output.write(buffer, 0, count)
                        // With 64 KiB reads, progress is reported at 256 KiB, 512 KiB and so on,
                        // plus once at the exact final size.
                        if (total - lastReport >= 256 * 1024 || total == release.bytes) {
                            onProgress(total)
                            lastReport = total
                        }
                    }
                }
            }
            // Checks for cancellation once more so that a cancelled download is not verified or
            // renamed.
            currentCoroutineContext().ensureActive()
            verify(context, partial, release)
            // The rename happens only after verify passes, so the final .apk name only ever holds
            // a file that passed verification.
            require(partial.renameTo(destination)) { "검증한 설치 파일을 준비하지 못했습니다." }
            return destination
        } finally {
            connection.disconnect()
            // 남은 .part 파일은 성공 여부와 관계없이 정리한다.
            if (partial.exists()) partial.delete()
        }
    }
}
