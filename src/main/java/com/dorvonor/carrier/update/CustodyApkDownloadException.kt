/*
 * Thrown when the install file fails to download; its fixed message asks the user to retry.
 */
package com.dorvonor.carrier.update

class CustodyApkDownloadException : Exception(
    "설치 파일을 다운로드하지 못했습니다. 연결 상태와 저장 공간을 확인하고 다시 시도해 주세요."
)
