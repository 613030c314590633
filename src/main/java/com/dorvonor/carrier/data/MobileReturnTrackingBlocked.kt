/*
 * Defines an exception type that carries only the given message.
 */
package com.dorvonor.carrier.data

class MobileReturnTrackingBlocked(message: String) : Exception(message)
