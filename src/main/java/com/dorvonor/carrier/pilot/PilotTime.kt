/*
 * Formats epoch milliseconds as Seoul time ending in KST, with Korean month and day unless
 * includeDate is false.
 */
package com.dorvonor.carrier.pilot

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal fun pilotTime(at: Long, includeDate: Boolean = true): String {
    val format = SimpleDateFormat(
        if (includeDate) "MM월 dd일 HH:mm:ss" else "HH:mm:ss",
        Locale.KOREA
    ).apply { timeZone = TimeZone.getTimeZone("Asia/Seoul") }
    return "${format.format(Date(at))} KST"
}
