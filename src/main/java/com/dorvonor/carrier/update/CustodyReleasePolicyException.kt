/*
 * Exception that carries the user-facing message of a failed release policy check.
 */
package com.dorvonor.carrier.update

internal class CustodyReleasePolicyException(message: String) : IllegalArgumentException(message)
