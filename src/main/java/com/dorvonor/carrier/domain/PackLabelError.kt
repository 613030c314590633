/*
 * Failure categories that PackLabelParser attaches to each PackLabelException it throws.
 */
package com.dorvonor.carrier.domain

enum class PackLabelError {
    INVALID_LABEL,
    ORGANIZATION_SCOPE_VIOLATION,
    SCAN_PURPOSE_MISMATCH,
}
