/*
 * Holds a tracking status, an optional last sequence and the observation time.
 */
package com.dorvonor.carrier.data

data class MobileTracking(val status: String, val lastSequence: Long?, val observedAt: Long)
