/*
 * Error holding a code, a message, and the HTTP status, which is 0 when no response arrived.
 */
package com.dorvonor.carrier.pilot

class PilotApiException(val code: String, message: String, val status: Int) : Exception(message)
