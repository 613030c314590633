/*
 * Map loading states; only READY has no status message.
 */
package com.dorvonor.carrier.ui

enum class ActiveMapLoadState {
    LOADING,
    SLOW,
    READY,
    ERROR,
}
