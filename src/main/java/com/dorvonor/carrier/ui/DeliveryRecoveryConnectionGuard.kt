/*
 * Records whether one connection, bound to a server origin, organization and device, is still
 * current, and orders its reads. After invalidate no method restores validity, so every later
 * check fails. beginRead hands out numbered tickets and canApplyRead accepts only the newest, so
 * an older overlapping read cannot overwrite a newer result.
 */
package com.dorvonor.carrier.ui

import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.domain.TrackingRunConfig

class DeliveryRecoveryConnectionGuard(
    serverOrigin: String,
    private val organizationId: String,
    private val deviceId: String,
) {
    private val origin = serverOrigin.trimEnd(*charArrayOf())
    private var valid = true
    private var readVersion = 0L

    @Synchronized
    fun invalidate() {
        valid = false
    }

    @Synchronized
    fun isCurrent(current: DeliveryRecoveryConnectionGuard): Boolean = valid && current === this

    @Synchronized
    fun beginRead(): ReadTicket {
        // Throws IllegalStateException after invalidate, or before the counter would overflow.
        check(valid && readVersion < Long.MAX_VALUE) {
            "Recovery connection is no longer current"
        }
        readVersion += 1L
        return ReadTicket(this, readVersion)
    }

    /** Only the most recent ticket of a still-current guard may apply its result. */
    @Synchronized
    fun canApplyRead(
        ticket: ReadTicket,
        current: DeliveryRecoveryConnectionGuard,
    ): Boolean = valid && current === this && ticket.owner === this &&
        ticket.version == readVersion

    /**
     * Blank stored values never match, so a guard built with an empty organization or device
     * rejects every comparison.
     */
    @Synchronized
    fun matches(serverOrigin: String, organizationId: String, deviceId: String): Boolean =
        valid && origin.isNotBlank() &&
            this.organizationId.isNotBlank() &&
            this.deviceId.isNotBlank() &&
            origin == serverOrigin.trimEnd(*charArrayOf()) &&
            this.organizationId == organizationId &&
            this.deviceId == deviceId

    fun matches(run: TrackingRunConfig): Boolean = matches(
        run.server.baseUrl,
        run.session.organizationId,
        run.deviceId,
    )

    /**
     * Both URLs must match the stored origin and the tokens must be equal, so a token change since
     * the snapshot gives false.
     */
    @Synchronized
    fun sameServerSnapshot(snapshot: ServerConfig, currentServer: ServerConfig): Boolean =
        matches(snapshot.baseUrl, organizationId, deviceId) &&
            matches(currentServer.baseUrl, organizationId, deviceId) &&
            snapshot.bearerToken == currentServer.bearerToken

    /**
     * Returns the run with its token replaced by the current one. Returns null when that token is
     * blank, or when the current server or the run no longer matches this guard.
     */
    @Synchronized
    fun withCurrentCredential(
        original: TrackingRunConfig,
        currentServer: ServerConfig,
    ): TrackingRunConfig? =
        original.takeIf {
            currentServer.bearerToken.isNotBlank() &&
                matches(currentServer.baseUrl, organizationId, deviceId) &&
                matches(it)
        }?.copy(server = original.server.copy(bearerToken = currentServer.bearerToken))

    class ReadTicket internal constructor(
        internal val owner: DeliveryRecoveryConnectionGuard,
        internal val version: Long,
    )
}
