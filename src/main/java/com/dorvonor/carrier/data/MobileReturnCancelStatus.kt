/*
 * Two outcomes a cancel can report: the command was confirmed, or cancelled.
 */
package com.dorvonor.carrier.data

enum class MobileReturnCancelStatus {
    CONFIRMED,

    CANCELLED,
}
