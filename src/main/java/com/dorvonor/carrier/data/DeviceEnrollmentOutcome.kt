/*
 * Outcomes of a device enrollment attempt: an approved credential, a pending enrollment, or a
 * failure with an optional retry flag and code.
 */
package com.dorvonor.carrier.data

sealed interface DeviceEnrollmentOutcome {
    data class Approved(val credential: String) : DeviceEnrollmentOutcome

    data class Pending(val enrollment: PendingDeviceEnrollment) : DeviceEnrollmentOutcome

    data class Failure(
        val message: String,
        val retryable: Boolean = false,
        val code: String? = null,
    ) : DeviceEnrollmentOutcome
}
