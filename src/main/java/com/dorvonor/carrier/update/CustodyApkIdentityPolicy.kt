/*
 * Accepts a downloaded update APK only if it matches the installed app and the release metadata.
 * Otherwise it throws CustodyApkVerificationException at the first failed check. The checks cover
 * the fixed package name, the release size, hash and path, and strict newness under
 * CustodyReleasePolicy. They also require archive version equality, the measured bytes and hash,
 * and identical valid signer sets.
 */
package com.dorvonor.carrier.update

object CustodyApkIdentityPolicy {
    /**
     * Regex.matches needs the whole string to match, so only exactly 64 lowercase hex digits pass.
     */
    private val hash = Regex("[a-f0-9]{64}")

    @Throws(CustodyApkVerificationException::class)
    fun validateIdentity(
        release: CustodyRelease,
        installed: CustodyApkIdentity,
        archive: CustodyApkIdentity,
        actualBytes: Long,
        actualSha256: String
    ) {
        requireValid(installed.packageName == "com.dorvonor.carrier.custodypreview")
        requireValid(archive.packageName == installed.packageName)
        // 134217728 bytes is 128 MiB.
        requireValid(release.bytes in 1L..134217728L)
        requireValid(release.sha256.matches(hash))
        // For example, versionCode 42 requires "/gps-custody-preview-42.apk".
        requireValid(release.download == "/gps-custody-preview-" + release.versionCode + ".apk")
        val decision = try {
            CustodyReleasePolicy.compare(release, installed.versionCode, installed.versionName)
        } catch (e: CustodyReleasePolicyException) {
            // Callers see one exception type for every rejection.
            throw CustodyApkVerificationException()
        }
        requireValid(decision == CustodyReleaseDecision.NEWER)
        requireValid(
            archive.versionCode == release.versionCode &&
            archive.versionName == release.version
        )
        requireValid(actualBytes == release.bytes && actualSha256 == release.sha256)
        requireValid(validSigners(installed.signerSha256) && validSigners(archive.signerSha256))
        // Signer lists are compared as sets, so their order is ignored.
        requireValid(installed.signerSha256.toSet() == archive.signerSha256.toSet())
    }

    private fun validSigners(signers: List<String>): Boolean =
        signers.size in 1..16 &&
        signers.all { it.matches(hash) } &&
        signers.toSet().size == signers.size

    @Throws(CustodyApkVerificationException::class)
    private fun requireValid(condition: Boolean) {
        if (!condition) throw CustodyApkVerificationException()
    }
}
