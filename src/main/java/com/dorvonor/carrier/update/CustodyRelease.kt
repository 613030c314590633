package com.dorvonor.carrier.update

/**
 * One custody-preview release as CustodyReleasePolicy.parse accepted it. The manifest's download
 * path is the one stored field; download and downloadUrl read it as the path and as the address
 * CustodyApkDownloader fetches it from.
 */
data class CustodyRelease(
    val version: String,
    val versionCode: Long,
    val bytes: Long,
    val sha256: String,
    val downloadPath: String,
    val changes: List<String>,
    val physicalGpsAcceptance: Boolean,
) {
    val download: String get() = downloadPath
    val downloadUrl: String get() = "https://updates.example$downloadPath"
}
