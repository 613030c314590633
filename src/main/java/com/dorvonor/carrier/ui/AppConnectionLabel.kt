/*
 * Reduces a saved address to a host:port label, or a fixed message otherwise.
 */
package com.dorvonor.carrier.ui

import java.net.URI

fun appConnectionLabel(address: String?): String {
    if (address.isNullOrBlank()) {
        return "저장된 주소 없음"
    }

    return runCatching {
        val uri = URI(address)
        val host = uri.host ?: return "주소를 확인해 주세요"
        if (uri.scheme !in setOf("https", "http")) return "주소를 확인해 주세요"
        val port = uri.port.takeIf { it != -1 }?.let { ":$it" }.orEmpty()
        "$host$port"
    }.getOrDefault("주소를 확인해 주세요")
}
