/*
 * Lists three recovery cases for a journey request, including NONE.
 */
package com.dorvonor.carrier.ui

internal enum class JourneyRequestRecovery {
    NONE,
    ORIGINAL_RESULT,
    CANCELLATION_RESULT
}
