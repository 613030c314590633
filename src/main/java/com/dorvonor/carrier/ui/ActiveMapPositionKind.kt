/*
 * Kinds of position the trip map marks; activeMapPositionKind never returns PLANNED.
 */
package com.dorvonor.carrier.ui

enum class ActiveMapPositionKind {
    NONE,
    CURRENT,
    ARCHIVED,
    PLANNED,
}
