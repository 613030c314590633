/*
 * Checks a server base URL and returns either the normalized address or a user-facing error, never
 * both, with HTTPS required unless the caller allows HTTP.
 */
package com.dorvonor.carrier.domain

import java.net.URI

/**
 * 호스트만 포함한 서버 기본 주소인지 검증하고, 끝의 '/'를 제거해 정규화한다.
 * 사용자 정보, 경로, query/fragment가 있는 주소는 거부한다.
 */
object ServerEndpointValidator {
    data class Validation(val normalizedUrl: String?, val error: String?)

    fun validate(rawUrl: String, allowHttp: Boolean): Validation {
        val input = rawUrl.trim().trimEnd('/')
        if (input.isBlank()) return Validation(null, "서버 주소를 입력하세요.")
        val uri = runCatching { URI(input) }.getOrNull()
            ?: return Validation(null, "서버 주소 형식이 올바르지 않습니다.")
        /**
         * Input without "//", such as "host:8080", parses with no host and is rejected here.
         */
        if (uri.host.isNullOrBlank() || uri.userInfo != null || uri.query != null || uri.fragment != null ||
            uri.path.isNotEmpty() && uri.path != "/"
        ) {
            return Validation(null, "호스트만 포함한 서버 기본 주소를 입력하세요.")
        }
        val httpAllowed = allowHttp && uri.scheme == "http"
        if (uri.scheme != "https" && !httpAllowed) {
            // The message depends only on allowHttp, not on which scheme was actually given.
            return Validation(null, if (allowHttp) "HTTPS 또는 디버그용 HTTP 주소만 사용할 수 있습니다." else "배포용 앱은 HTTPS 서버만 사용할 수 있습니다.")
        }
        return Validation(input, null)
    }
}
