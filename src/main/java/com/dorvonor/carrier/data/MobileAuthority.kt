/*
 * Organization and authority ids with a time value from the server.
 */
package com.dorvonor.carrier.data

data class MobileAuthority(
    val organizationId: String,
    val authorityId: String,
    val serverNow: Long
)
