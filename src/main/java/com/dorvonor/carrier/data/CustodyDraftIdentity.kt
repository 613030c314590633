/*
 * Groups the server origin and the authority, organization and device ids of a custody draft.
 */
package com.dorvonor.carrier.data

data class CustodyDraftIdentity(
    val serverOrigin: String,
    val authorityId: String,
    val organizationId: String,
    val deviceId: String
)
