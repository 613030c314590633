/*
 * Thrown on any failed APK identity check; its message asks the user to download again.
 */
package com.dorvonor.carrier.update

class CustodyApkVerificationException : Exception(
    "설치 파일을 확인하지 못했습니다. 다시 다운로드해 주세요."
)
