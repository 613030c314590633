/*
 * Bundles an APK file with its hash, package, versions, size and signer digests; only module code
 * may construct it.
 */
package com.dorvonor.carrier.update

import java.io.File

class VerifiedCustodyApk internal constructor(
    val validatedFile: File,
    val sha256: String,
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val bytes: Long,
    internal val previousVersionCode: Long,
    internal val signerSha256: List<String>
)
