/*
 * Whether an action is allowed, with an optional grant id and reason.
 */
package com.dorvonor.carrier.data

data class MobileCapability(val allowed: Boolean, val grantId: String?, val reason: String?)
