/*
 * Lists the five results that CustodyInstallAttemptPolicy.outcome can return.
 */
package com.dorvonor.carrier.update

enum class CustodyInstallOutcome {
    WAITING,
    INSTALLED,
    NOT_INSTALLED,
    DIFFERENT_INSTALL,
    UNVERIFIED
}
