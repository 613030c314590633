/*
 * Reads the last recorded update install attempt and, on the IO dispatcher, decides which message
 * to show about it. It loads the stored attempt and returns early while an install session is
 * still pending. Otherwise it compares the installed package's version with the attempt's target
 * and, only when they match, streams the installed APK through SHA-256, bounded by the recorded
 * byte count. The identity, size and hash go to CustodyInstallAttemptPolicy.outcome, whose result
 * selects a Korean announcement. Any failure other than cancellation yields a generic unverified
 * message that keeps the attempt.
 */
package com.dorvonor.carrier.update

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal object CustodyInstallResults {
    suspend fun read(context: Context): CustodyInstallResult = withContext(Dispatchers.IO) {
        var attempt: CustodyInstallAttempt? = null
        try {
            CustodyReleasePolicy.requireSupportedPackage(context.packageName)
            // An unreadable record returns no attempt, a warning and a true third argument, unlike
            // the all-null result for an absent record.
            attempt = try {
                CustodyInstallAttemptStore(context).read()
            } catch (_: Exception) {
                return@withContext CustodyInstallResult(
                    null,
                    "업데이트 결과 기록이 완전하지 않습니다. 설치 작업을 취소한 뒤 기록을 보관하고 다시 준비할 수 있습니다.",
                    true,
                )
            }
            if (attempt == null) return@withContext CustodyInstallResult(null, null)

            // 설치 세션이 아직 대기 중이면 결과를 추측하지 않고 대기 상태로 둡니다.
            if (CustodyInstallSessions.hasPending(context)) {
                return@withContext CustodyInstallResult(attempt, null)
            }

            // API 28 and above request signing certificates, while older releases use the
            // deprecated signature flag; either way CustodyApkVerifier.identity reads the result.
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageManager.GET_SIGNING_CERTIFICATES
            } else {
                @Suppress("DEPRECATION")
                PackageManager.GET_SIGNATURES
            }
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, flags)
            val identity = CustodyApkVerifier.identity(packageInfo)
            // Hashing happens only when both version code and name equal the target; otherwise
            // bytes and hash stay null for the policy to judge.
            val targetBuild = identity.versionCode == attempt.target.versionCode &&
                identity.versionName == attempt.target.versionName
            var observedBytes: Long? = null
            val observedHash = if (targetBuild) {
                val appInfo = packageInfo.applicationInfo
                // Split APKs or a base file that is missing or has the wrong size throw here, so
                // the generic catch reports it instead of a partial hash.
                check(appInfo?.splitSourceDirs.isNullOrEmpty())
                val sourceDir = checkNotNull(appInfo?.sourceDir)
                val sourceFile = File(sourceDir)
                check(sourceFile.isAbsolute && sourceFile.isFile && sourceFile.length() == attempt.bytes)
                val hasher = MessageDigest.getInstance("SHA-256")
                var copied = 0L
                sourceFile.inputStream().use { input ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checked once per 64 KiB chunk so cancellation stops a long read, and
                        // copied is capped at attempt.bytes so a file longer than recorded fails.
                        coroutineContext.ensureActive()
                        val count = input.read(buffer)
                        if (count == -1) break
                        check(count > 0)
                        copied += count.toLong()
                        check(copied <= attempt.bytes)
                        hasher.update(buffer, 0, count)
                    }
                }
                observedBytes = copied
                // Each byte is masked to 0..255 and written as two lowercase hex digits, so -1
                // becomes "ff".
                hasher.digest().joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
            } else {
                null
            }
            val outcome = CustodyInstallAttemptPolicy.outcome(
                attempt = attempt,
                anyPendingSession = CustodyInstallSessions.hasPending(context),
                installed = identity,
                installedBytes = observedBytes,
                installedSha256 = observedHash,
            )
            val announcement = when (outcome) {
                CustodyInstallOutcome.WAITING -> null
                CustodyInstallOutcome.INSTALLED -> "${attempt.target.versionName} 업데이트가 완료되었습니다. 설치된 파일과 서명을 확인했습니다."
                CustodyInstallOutcome.DIFFERENT_INSTALL -> "현재 버전이 최근 설치 요청과 다릅니다. 아래의 설치 버전을 확인해 주세요."
                CustodyInstallOutcome.NOT_INSTALLED -> "최근 업데이트는 설치되지 않았습니다. 기존 버전을 계속 사용할 수 있습니다."
                CustodyInstallOutcome.UNVERIFIED -> "최근 업데이트의 완료 여부를 확인하지 못했습니다. 설치된 버전을 확인해 주세요."
            }
            CustodyInstallResult(attempt, announcement)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            CustodyInstallResult(
                attempt,
                "최근 업데이트 결과를 확인하지 못했습니다. 배송 기록은 지우지 말고 설치된 버전을 확인해 주세요.",
            )
        }
    }
}
