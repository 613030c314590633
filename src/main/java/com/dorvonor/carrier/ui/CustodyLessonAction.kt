/*
 * Declares nine action constants; ordinals follow declaration order.
 */
package com.dorvonor.carrier.ui

enum class CustodyLessonAction {
    OPEN_ASSIGNMENT,
    REVIEW_BOXES,
    CONFIRM_LOAD,
    ARRIVE,
    SCAN_STATION,
    CONFIRM_RECEIVE,
    ACK_REMAINING,
    GPS_AS_RECEIPT,
    STOP_AS_SYNC
}
