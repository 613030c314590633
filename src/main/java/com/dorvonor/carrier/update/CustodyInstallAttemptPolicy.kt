/*
 * Converts an install attempt to and from a fixed binary record, checks each field against tight
 * limits, and judges what an observed installed package means for that attempt. encode and decode
 * both run validate, so only records that pass it are written or returned. outcome also validates
 * before comparing.
 */
package com.dorvonor.carrier.update

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID

object CustodyInstallAttemptPolicy {
    const val MAX_BYTES = 4096
    private const val MAGIC = 0x43555044

    private val hash = Regex("[a-f0-9]{64}")
    private val version = Regex("[A-Za-z0-9][A-Za-z0-9._+\\-]{0,79}")

    fun encode(value: CustodyInstallAttempt): ByteArray {
        validate(value)
        return ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeInt(MAGIC)
                // Format number; decode accepts only this value, so a changed layout needs a new
                // number.
                output.writeInt(1)
                output.writeUTF(value.id)
                output.writeInt(value.sessionId)
                output.writeLong(value.fromCode)
                output.writeUTF(value.target.packageName)
                output.writeLong(value.target.versionCode)
                output.writeUTF(value.target.versionName)
                output.writeLong(value.bytes)
                output.writeUTF(value.sha256)
                output.writeInt(value.target.signerSha256.size)
                // Signers are written sorted, so the same set always yields the same bytes; decode
                // keeps the stored order.
                value.target.signerSha256.sorted().forEach(output::writeUTF)
            }
        }.toByteArray().also { require(it.size in 1..MAX_BYTES) }
    }

    fun decode(bytes: ByteArray): CustodyInstallAttempt {
        // Empty or oversized input is rejected before parsing, and a truncated record makes a read
        // throw EOFException.
        require(bytes.size in 1..MAX_BYTES)
        val value = DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            require(input.readInt() == MAGIC && input.readInt() == 1)
            val id = input.readUTF()
            val session = input.readInt()
            val old = input.readLong()
            val packageName = input.readUTF()
            val code = input.readLong()
            val name = input.readUTF()
            val byteCount = input.readLong()
            val apkHash = input.readUTF()
            val signatureCount = input.readInt()
            // Bounds the count before List allocates, so a corrupt count cannot request a huge
            // list.
            require(signatureCount in 1..16)
            CustodyInstallAttempt(
                id,
                session,
                old,
                CustodyApkIdentity(
                    packageName,
                    code,
                    name,
                    List(signatureCount) { input.readUTF() }
                ),
                byteCount,
                apkHash
            ).also {
                // Any trailing byte after the last signer makes the record invalid.
                require(input.read() == -1)
                validate(it)
            }
        }
        return value
    }

    fun outcome(
        attempt: CustodyInstallAttempt,
        anyPendingSession: Boolean,
        installed: CustodyApkIdentity?,
        installedBytes: Long? = null,
        installedSha256: String? = null
    ): CustodyInstallOutcome {
        validate(attempt)
        // Checks run in order and the first match wins; a pending session says nothing yet about
        // the result.
        if (anyPendingSession) return CustodyInstallOutcome.WAITING
        val value = installed ?: return CustodyInstallOutcome.UNVERIFIED
        if (
            value.packageName != attempt.target.packageName
            || !validSigners(value.signerSha256)
        ) {
            return CustodyInstallOutcome.UNVERIFIED
        }
        // Signers are compared as sets, so order in either list does not matter.
        if (
            value.signerSha256.toSet() !=
            attempt.target.signerSha256.toSet()
        ) {
            return CustodyInstallOutcome.UNVERIFIED
        }
        // Example: fromCode 5, target 7. Installed code 5 gives NOT_INSTALLED; code 6 or a
        // different name gives DIFFERENT_INSTALL; code 7 gives INSTALLED only when size and hash
        // both match, and with the default null size or hash it stays UNVERIFIED.
        if (value.versionCode == attempt.fromCode) {
            return CustodyInstallOutcome.NOT_INSTALLED
        }
        if (
            value.versionCode != attempt.target.versionCode ||
            value.versionName != attempt.target.versionName
        ) return CustodyInstallOutcome.DIFFERENT_INSTALL
        return if (
            installedBytes == attempt.bytes &&
            installedSha256 == attempt.sha256
        ) CustodyInstallOutcome.INSTALLED else CustodyInstallOutcome.UNVERIFIED
    }

    private fun validSigners(signers: List<String>): Boolean =
        signers.size in 1..16 &&
            signers.all(hash::matches) &&
            signers.distinct().size == signers.size

    private fun validate(value: CustodyInstallAttempt) {
        // The id must be a UUID in canonical lowercase form, because the round trip through UUID
        // must reproduce it exactly.
        require(UUID.fromString(value.id).toString() == value.id)
        require(value.sessionId >= 0)
        // The target must be strictly newer than the starting code, and with the next line both
        // lie in 1..Int.MAX_VALUE.
        require(value.fromCode in 1..<value.target.versionCode)
        require(value.target.versionCode in 1..Int.MAX_VALUE)
        require(value.target.packageName == "com.dorvonor.carrier.custodypreview")
        require(version.matches(value.target.versionName))
        require(validSigners(value.target.signerSha256))
        require(value.bytes in 1L..(128L * 1024 * 1024))
        require(hash.matches(value.sha256))
    }
}
