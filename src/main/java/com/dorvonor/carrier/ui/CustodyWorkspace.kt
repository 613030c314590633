package com.dorvonor.carrier.ui

internal enum class CustodyWorkspace(val label: String) {
    WORK(""),
    SHIPMENTS(""),
    AMMUNITION(""),
    ACCOUNT("")
}
