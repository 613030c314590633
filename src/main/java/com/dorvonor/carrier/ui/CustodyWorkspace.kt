/*
 * Defines four workspace values, each carrying a display label.
 */
package com.dorvonor.carrier.ui

enum class CustodyWorkspace(val label: String) {
    WORK(""),
    SHIPMENTS(""),
    AMMUNITION(""),
    ACCOUNT("")
}
