/*
 * CustodyReleaseClient throws this one exception for every failed manifest fetch, so callers show
 * a single message whatever went wrong.
 */
package com.dorvonor.carrier.update

/**
 * It takes no cause, so the underlying network error is not kept.
 */
class CustodyReleaseClientException : Exception(
    "공개 버전 정보를 받지 못했습니다. 연결 상태를 확인하고 다시 시도해 주세요."
)
