/*
 * Keeps a census draft's identity, command id, creation time and JSON request body, from which the
 * path is read.
 */
package com.dorvonor.carrier.data

import org.json.JSONObject

data class AmmunitionCensusDraft(
    val identity: AmmunitionIdentity,
    val commandId: String,
    val createdAt: Long,
    val requestBody: String,
) {
    /**
     * Parses requestBody on every access and throws JSONException if the body is not valid JSON or
     * lacks an "original" object with a "path" string.
     */
    val path: String get() = JSONObject(requestBody).getJSONObject("original").getString("path")
}
