/*
 * Holds a signed-in mobile account and builds its registration request body.
 */
package com.dorvonor.carrier.data

import org.json.JSONObject

data class MobileAccount(
    val identity: CustodyDraftIdentity,
    val token: String,
    val requestId: String,
    val displayName: String,
    val profile: MobileActorProfile? = null
) {
    /**
     * The body carries only the expected ids, request id and display name, never the token or
     * profile.
     */
    fun request(): JSONObject = JSONObject()
        .put("expectedOrganizationId", identity.organizationId)
        .put("expectedAuthorityId", identity.authorityId)
        .put("requestId", requestId)
        .put("displayName", displayName)
}
