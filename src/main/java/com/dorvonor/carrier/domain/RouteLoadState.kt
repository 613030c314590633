/*
 * Possible route loading states: waiting, loading, ready, disabled or error.
 */
package com.dorvonor.carrier.domain

enum class RouteLoadState {
    WAITING,
    LOADING,
    READY,
    DISABLED,
    ERROR,
}
