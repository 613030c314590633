/*
 * Package, version and signer digests read from an APK, for comparison between installed and
 * downloaded copies.
 */
package com.dorvonor.carrier.update

data class CustodyApkIdentity(
    val packageName: String,
    val versionCode: Long,
    val versionName: String,
    val signerSha256: List<String>
)
