/*
 * Holds a server origin and five ids, and can write them to JSON.
 */
package com.dorvonor.carrier.data

import org.json.JSONException
import org.json.JSONObject

data class AmmunitionIdentity(
    val serverOrigin: String,
    val organizationId: String,
    val authorityId: String,
    val deviceId: String,
    val principalId: String,
    val operatorId: String
) {
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject()
        .put("serverOrigin", serverOrigin)
        .put("organizationId", organizationId)
        .put("authorityId", authorityId)
        .put("deviceId", deviceId)
        .put("principalId", principalId)
        .put("operatorId", operatorId)
}
