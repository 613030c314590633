/*
 * Carries a PackLabelError code with its message, as an IllegalArgumentException subtype.
 */
package com.dorvonor.carrier.domain

class PackLabelException(
    val code: PackLabelError,
    message: String,
) : IllegalArgumentException(message)
