/*
 * Holds the update rules. parse turns a JSON manifest, capped at 32K characters, into a
 * PilotRelease after checking the package, version and size ranges, digest format and download
 * path. blockedReason returns a message while a trip, collection or unsynced data is in progress,
 * and null otherwise. validateIdentity rejects an APK unless it comes from the same package,
 * carries the expected newer version code and has the same non-empty signer set.
 */
package com.dorvonor.carrier.pilot

import org.json.JSONArray
import org.json.JSONObject

object PilotUpdatePolicy {
  const val ORIGIN = "https://release-host.example"
  const val MANIFEST = "$ORIGIN/release-latest.json"
  /**
   * 128 × 1024 × 1024 = 134,217,728 bytes, the largest file size parse accepts.
   */
  const val MAX_BYTES = 128L * 1024 * 1024

  fun parse(raw: String, packageName: String): PilotRelease {
    require(raw.length <= 32 * 1024) { "업데이트 정보가 너무 큽니다." }
    val root = JSONObject(raw)
    require(root.getString("package") == packageName) { "다른 앱의 업데이트 정보입니다." }
    val version = root.getString("version")
    val code = root.getLong("versionCode")
    val bytes = root.getLong("bytes")
    val sha256 = root.getString("sha256")
    val download = root.getString("download")
    require(version.length in 1..80 && code in 1..Int.MAX_VALUE.toLong() && bytes in 1..MAX_BYTES) {
      "업데이트 버전과 파일 크기를 확인하지 못했습니다."
    }
    require(sha256 matches Regex("[a-f0-9]{64}")) { "업데이트 검증값이 올바르지 않습니다." }
    // The path must be relative and must match in full: "/gps-outdoor-pilot-v12-beta.apk" passes,
    // while an absolute URL or an uppercase suffix fails.
    require(download matches Regex("/gps-outdoor-pilot-v[0-9]+(?:-[a-z0-9]+)?\\.apk")) {
      "허용되지 않은 다운로드 주소입니다."
    }
    val changes =
      root.optJSONArray("changes")?.let { values ->
        List(minOf(values.length(), 8)) { index -> values.getString(index).take(180) }
      } ?: emptyList()
    return PilotRelease(version, code, bytes, sha256, download, changes)
  }

  fun blockedReason(
    status: String?,
    pending: Int,
    pendingVerify: Boolean,
    pendingStart: Boolean,
    collecting: Boolean,
  ): String? =
    when {
      // Trip state is checked first, so an active trip reports this message even when data is also
      // pending.
      status == "ACTIVE" || status == "FINISHING" || collecting ->
        "운행을 마치고 서버 동기화가 끝난 뒤 업데이트해 주세요. 위치 기록 중에는 설치하지 않습니다."
      pending > 0 || pendingVerify || pendingStart ->
        "미전송 위치 또는 확인 중인 요청이 남아 있습니다. 운행 화면에서 먼저 동기화를 완료해 주세요."
      else -> null
    }

  fun validateIdentity(
    expected: PilotRelease,
    actualPackage: String,
    installedPackage: String,
    actualCode: Long,
    installedCode: Long,
    actualSigners: Set<String>,
    installedSigners: Set<String>,
  ) {
    require(
      actualPackage == installedPackage &&
        actualCode == expected.code &&
        actualCode > installedCode
    ) { "현재 앱보다 새로운 동일 앱의 설치 파일이 아닙니다." }
    require(actualSigners.isNotEmpty() && actualSigners == installedSigners) {
      "설치된 앱과 서명이 다릅니다. 안전을 위해 설치하지 않습니다."
    }
  }
}
