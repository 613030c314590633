/*
 * Verifies a cached APK before handoff, returning a VerifiedCustodyApk or throwing
 * CustodyApkVerificationException. verify resolves the path with cacheFile, snapshots it with
 * lstat, opens it without following links and hashes it with hashFile. It then builds installed
 * and archive identities with identity and passes them to CustodyApkIdentityPolicy. Next it
 * re-resolves the path, rehashes the same descriptor and compares stat snapshots with
 * requireSameFile, so a file replaced or edited between steps fails. All failures go through
 * requireValid.
 */
package com.dorvonor.carrier.update

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.io.File
import java.io.FileInputStream
import java.nio.file.Path
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal object CustodyApkVerifier {
    /**
     * SECURITY: never trust the installer's APK body. Recheck cache topology, byte size,
     * byte digest, parsed package identity, and signer perspective sequentially before handoff.
     */
    @SuppressLint("PackageManagerGetSignatures")
    suspend fun verify(
        context: Context,
        file: File,
        release: CustodyRelease,
    ): VerifiedCustodyApk = withContext(Dispatchers.IO) {
        // Any exception other than cancellation, including ones from Os calls or the package
        // manager, is reported only as CustodyApkVerificationException.
        try {
            val appContext = context.applicationContext
            requireValid(appContext.packageName == "com.dorvonor.carrier.custodypreview")
            // Releases are limited to 128 MiB.
            requireValid(release.bytes in 1..134_217_728L)
            val apk = cacheFile(appContext, file)
            // This lstat snapshot is the reference for every later requireSameFile check.
            val before = Os.lstat(apk.path)
            requireValid(
                OsConstants.S_ISREG(before.st_mode) &&
                    before.st_size == release.bytes,
            )
            // O_NOFOLLOW makes the open fail if the path now ends in a symbolic link.
            val inputDescriptor = Os.open(
                apk.path,
                OsConstants.O_RDONLY or OsConstants.O_NOFOLLOW or OsConstants.O_CLOEXEC,
                0,
            )
            // use closes the descriptor, and the fstat check proves the opened file is the one
            // lstat saw.
            FileInputStream(inputDescriptor).use { input ->
                requireSameFile(before, Os.fstat(inputDescriptor))
                val firstDigest = hashFile(input, release.bytes)
                requireValid(firstDigest == release.sha256)
                currentCoroutineContext().ensureActive()
                val packageManager = appContext.packageManager
                val archiveFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else {
                    @Suppress("DEPRECATION")
                    PackageManager.GET_SIGNATURES
                }
                val installed = identity(
                    packageManager.getPackageInfo(appContext.packageName, archiveFlags),
                )
                // The archive is parsed by path, not by descriptor, so the checks below confirm
                // the path still names the hashed file.
                val archive = identity(
                    packageManager.getPackageArchiveInfo(apk.path, archiveFlags)
                        ?: throw CustodyApkVerificationException(),
                )
                CustodyApkIdentityPolicy.validateIdentity(
                    release = release,
                    installed = installed,
                    archive = archive,
                    actualBytes = before.st_size,
                    actualSha256 = firstDigest,
                )
                requireValid(cacheFile(appContext, file) == apk)
                requireSameFile(before, Os.lstat(apk.path))
                requireSameFile(before, Os.fstat(inputDescriptor))
                // The stream shares its position with the channel, so rewinding lets hashFile read
                // the whole file again.
                input.channel.position(0L)
                // The second hash must match the first, which rejects content changed while the
                // package manager read it.
                requireValid(hashFile(input, release.bytes) == firstDigest)
                requireSameFile(before, Os.lstat(apk.path))
                requireSameFile(before, Os.fstat(inputDescriptor))
                currentCoroutineContext().ensureActive()
                VerifiedCustodyApk(
                    validatedFile = apk,
                    sha256 = firstDigest,
                    packageName = archive.packageName,
                    versionCode = archive.versionCode,
                    versionName = archive.versionName,
                    bytes = before.st_size,
                    previousVersionCode = installed.versionCode,
                    signerSha256 = archive.signerSha256.toList(),
                )
            }
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (exception: Exception) {
            // If this coroutine was cancelled, ensureActive throws that cancellation instead of
            // the generic exception.
            currentCoroutineContext().ensureActive()
            throw CustodyApkVerificationException()
        }
    }

    /**
     * Returns the canonical form of an absolute path strictly inside the cache directory,
     * accepting either the normalized or the canonical spelling of the cache directory as the
     * root; when neither root strictly contains the path, it throws.
     */
    private fun cacheFile(context: Context, file: File): File {
        requireValid(file.isAbsolute)
        val roots = listOf(
            context.cacheDir.absoluteFile.toPath().normalize(),
            context.cacheDir.canonicalFile.toPath(),
        )
        val normalizedFile = file.absoluteFile.toPath().normalize()
        val cacheRoot = roots.firstOrNull { root ->
            normalizedFile != root && normalizedFile.startsWith(root)
        } ?: if (
            normalizedFile == roots[1] || !normalizedFile.startsWith(roots[1])
        ) {
            throw CustodyApkVerificationException()
        } else {
            roots[1]
        }
        val relativePath = cacheRoot.relativize(normalizedFile)
        var cursor = cacheRoot
        // Walks each component with lstat, which does not follow links. For
        // cacheDir/updates/a.apk, updates must be a directory and a.apk, the last of two names,
        // must be a regular file, so a symlink anywhere fails.
        relativePath.forEachIndexed { index, part ->
            cursor = cursor.resolve(part)
            val status = Os.lstat(cursor.toString())
            val valid = if (index == relativePath.nameCount - 1) {
                OsConstants.S_ISREG(status.st_mode)
            } else {
                OsConstants.S_ISDIR(status.st_mode)
            }
            requireValid(valid)
        }
        // Canonical resolution must still land strictly inside the canonical cache directory.
        val canonical = file.canonicalFile
        requireValid(
            canonical.toPath() != roots[1] && canonical.toPath().startsWith(roots[1]),
        )
        return canonical
    }

    /**
     * Streams the input in 64 KiB chunks into SHA-256 and returns lowercase hex; reading more than
     * expectedBytes or 128 MiB, or fewer than expectedBytes, throws.
     */
    private suspend fun hashFile(input: FileInputStream, expectedBytes: Long): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(65536)
        var total = 0L
        try {
            while (true) {
                // Checked once per chunk, so cancellation is noticed at most one 64 KiB read late.
                currentCoroutineContext().ensureActive()
                val read = input.read(buffer)
                if (read == -1) {
                    break
                }
                requireValid(read > 0)
                total += read
                requireValid(
                    total <= expectedBytes &&
                        total <= 134_217_728L,
                )
                digest.update(buffer, 0, read)
            }
            requireValid(total == expectedBytes)
            return hex(digest.digest())
        } finally {
            // Zeroes the buffer whether hashing finished or threw.
            buffer.fill(0)
        }
    }

    /**
     * Builds an identity from PackageInfo with one to sixteen signers, each reduced to the SHA-256
     * hex of its encoded signature bytes, plus the package name, version code and version name; a
     * missing value throws.
     */
    @SuppressLint("PackageManagerGetSignatures")
    internal fun identity(info: PackageInfo): CustodyApkIdentity {
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners
        } else {
            @Suppress("DEPRECATION")
            info.signatures
        }
        requireValid(signers != null && signers.size in 1..16)
        return CustodyApkIdentity(
            packageName = info.packageName ?: throw CustodyApkVerificationException(),
            versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            },
            versionName = info.versionName ?: throw CustodyApkVerificationException(),
            signerSha256 = signers!!.map { signature ->
                val encoded = signature.toByteArray()
                requireValid(encoded.isNotEmpty())
                hex(MessageDigest.getInstance("SHA-256").digest(encoded))
            },
        )
    }

    /**
     * Treats two stat results as the same file only if device, inode, mode, size and the
     * second-level modification and change times all match, and from O_MR1 on the nanosecond parts
     * as well.
     */
    private fun requireSameFile(before: StructStat, after: StructStat) {
        requireValid(
            before.st_dev == after.st_dev &&
                before.st_ino == after.st_ino &&
                before.st_mode == after.st_mode &&
                before.st_size == after.st_size &&
                before.st_mtime == after.st_mtime &&
                before.st_ctime == after.st_ctime,
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            requireValid(
                before.st_mtim.tv_nsec == after.st_mtim.tv_nsec &&
                    before.st_ctim.tv_nsec == after.st_ctim.tv_nsec,
            )
        }
    }

    /**
     * Lowercase, two digits per byte, so a SHA-256 digest gives 64 characters.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }

    private fun requireValid(condition: Boolean) {
        if (!condition) {
            throw CustodyApkVerificationException()
        }
    }
}
