/*
 * Names the two framings an automatic map camera fit can use.
 */
package com.dorvonor.carrier.ui

internal enum class ActiveMapAutoFocus {
    CURRENT_AND_DESTINATION,
    ROAD,
}
