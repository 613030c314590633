/*
 * Exception with an optional numeric status and code beside its message.
 */
package com.dorvonor.carrier.data

class MobileApiException(val status: Int?, val code: String?, message: String) : Exception(message)
