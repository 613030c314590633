/*
 * Groups principal, session, device and operator ids with their versions, the link version and a
 * map from role name to number.
 */
package com.dorvonor.carrier.data

data class AmmunitionHistoryIdentity(
    val principalId: String,
    val principalVersion: Long,
    val actorSessionId: String,
    val deviceId: String,
    val operatorId: String,
    val operatorVersion: Long,
    val linkVersion: Long,
    val roles: Map<String, Long>,
)
