/*
 * Keeps secrets encrypted under one AES-GCM key held in the Android Keystore, in two formats:
 * named preference values stored as Base64 "iv.ciphertext", and custody-log records whose
 * associated data is bound into the ciphertext. Reads that must succeed go through verifiedRead,
 * which looks up the process-wide VERIFIED_READS cache under a scope string and supplies proof
 * lambdas tied to the existing key. Every write and removal invalidates the matching scope. Any
 * decryption failure on a verified path clears every scope under cacheScope and rethrows.
 */
package com.dorvonor.carrier.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Encrypts carrier-owned service secrets and transient request recovery state with an
 * Android Keystore AES-GCM key.
 *
 * Preference records are stored as "iv.ciphertext"; custody-log records authenticate
 * their context as AEAD associated data.
 */
internal class SecureSecretStore(context: Context) {
    private val encryptedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    private val cacheScope =
        context.noBackupFilesDir.canonicalPath +
            "\u0000$KEY_ALIAS\u0000"

    fun get(name: String, requireReadable: Boolean = false): String? {
        val stored = encryptedPreferences.getString(name, null)
        if (stored == null) {
            // A missing preference also drops its cached scope, so a cached plaintext cannot
            // outlive the stored value.
            VERIFIED_READS.invalidate(legacyScope(name))
            return null
        }
        // A blank stored string fails the require and is treated like a decryption failure.
        val decrypted = runCatching {
            require(stored.isNotBlank())
            if (requireReadable) {
                verifiedRead(legacyScope(name), stored) { key -> decryptLegacy(stored, key) }
            } else {
                decryptLegacy(stored, getOrCreateKey())
            }
        }
        // Without requireReadable a failure just becomes null; with it, the whole store's cache is
        // cleared and the failure is rethrown wrapped.
        decrypted.onFailure {
            if (requireReadable) {
                VERIFIED_READS.clearScopePrefix(cacheScope)
                throw IllegalStateException(
                    "Stored recovery information cannot be decrypted; preserve original data",
                    it,
                )
            }
        }
        return decrypted.getOrNull()
    }

    fun put(name: String, value: String?, synchronous: Boolean = false) {
        if (value.isNullOrBlank()) {
            remove(name, synchronous)
            return
        }
        // Invalidating before the write and again in finally means no cached plaintext for the
        // name survives, whether the write succeeds or throws.
        VERIFIED_READS.invalidate(legacyScope(name))
        try {
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // No IV is passed because the key requires randomized encryption, so the cipher
            // generates a fresh IV that is read back from cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
            val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
            // The standard Base64 alphabet has no '.', so decryptLegacy can split on the first
            // dot.
            val combined =
                "${Base64.encodeToString(cipher.iv, Base64.NO_WRAP)}.${Base64.encodeToString(encrypted, Base64.NO_WRAP)}"
            val editor = encryptedPreferences.edit().putString(name, combined)
            if (synchronous) {
                // commit reports failure by returning false, which check turns into an
                // IllegalStateException; apply writes asynchronously and reports nothing.
                check(editor.commit()) { "Could not persist encrypted request" }
            } else {
                editor.apply()
            }
        } finally {
            VERIFIED_READS.invalidate(legacyScope(name))
        }
    }

    fun remove(name: String, synchronous: Boolean = false) {
        VERIFIED_READS.invalidate(legacyScope(name))
        try {
            val editor = encryptedPreferences.edit().remove(name)
            if (synchronous) {
                check(editor.commit()) { "Could not clear encrypted request" }
            } else {
                editor.apply()
            }
        } finally {
            VERIFIED_READS.invalidate(legacyScope(name))
        }
    }

    /**
     * Encrypts the custody-log format using the same private Keystore key as request
     * recovery.
     */
    internal fun encryptRecord(value: String, associatedData: ByteArray): String {
        // Copying the bytes means a caller changing its array later cannot make the scope and the
        // authenticated data disagree.
        val authenticatedContext = associatedData.copyOf()
        val scope = fileScope(authenticatedContext)
        VERIFIED_READS.invalidate(scope)
        try {
            return CustodyRecordCipher.encrypt(
                value = value,
                key = getOrCreateKey(),
                associatedData = authenticatedContext,
            )
        } finally {
            VERIFIED_READS.invalidate(scope)
        }
    }

    internal fun decryptRecord(encoded: String, associatedData: ByteArray): String {
        val authenticatedContext = associatedData.copyOf()
        return verifiedRead(fileScope(authenticatedContext), encoded) { key ->
            CustodyRecordCipher.decrypt(
                encoded = encoded,
                key = key,
                associatedData = authenticatedContext,
            )
        }
    }

    /**
     * Uses existingKey rather than getOrCreateKey, so a missing key fails the read instead of
     * generating a new key that could not decrypt old data.
     */
    private fun verifiedRead(
        scope: String,
        encoded: String,
        decode: (SecretKey) -> String,
    ): String {
        return try {
            val key = existingKey()
            // The proof context includes the scope, so a proof made for one scope fails
            // verification in another.
            val proofContext = "dorvonor.memory-key-proof.v1\u0000$scope".toByteArray(Charsets.UTF_8)
            VERIFIED_READS.read(
                scope = scope,
                encoded = encoded,
                verifyProof = { proof ->
                    check(
                        CustodyRecordCipher.decrypt(proof, key, proofContext) ==
                            KEY_PROOF_TEXT,
                    )
                },
                decode = { decode(key) },
                createProof = {
                    CustodyRecordCipher.encrypt(KEY_PROOF_TEXT, key, proofContext)
                },
            )
        } catch (exception: Exception) {
            // Any failure, including a missing key or a failed proof check, drops every cached
            // entry for this store before rethrowing.
            VERIFIED_READS.clearScopePrefix(cacheScope)
            throw exception
        }
    }

    private fun legacyScope(name: String) = "${cacheScope}legacy\u0000$name"

    private fun fileScope(aad: ByteArray) =
        "${cacheScope}file\u0000" +
            Base64.encodeToString(aad, Base64.NO_WRAP)

    private fun decryptLegacy(encoded: String, key: SecretKey): String {
        // limit = 2 keeps everything after the first dot as the payload; input with no dot fails
        // the require.
        val parts = encoded.split('.', limit = 2)
        require(parts.size == 2)
        val iv = Base64.decode(parts[0], Base64.NO_WRAP)
        val payload = Base64.decode(parts[1], Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_LENGTH_BITS, iv))
        val plaintext = AuthenticatedCipherReader.decrypt(cipher, payload)
        // The decrypted bytes are zeroed even when the non-blank check throws.
        try {
            return plaintext.toString(Charsets.UTF_8).also { require(it.isNotBlank()) }
        } finally {
            plaintext.fill(0)
        }
    }

    internal fun clearVerifiedReads() {
        VERIFIED_READS.clearScopePrefix(cacheScope)
    }

    /**
     * Fails instead of creating a key when none exists, and touches no cache scope.
     */
    internal fun encryptExistingRecord(value: String, associatedData: ByteArray): String =
        CustodyRecordCipher.encrypt(value, existingKey(), associatedData)

    /**
     * The key is fetched once and captured by the returned lambda; the all-zero 12-byte IV is only
     * used to test cipher initialisation, never to decrypt.
     */
    internal fun recordRecoveryDecryptor(): (String, ByteArray) -> String {
        val key = existingKey()
        // Fails early if the existing key can no longer be initialised for decryption.
        Cipher.getInstance(TRANSFORMATION)
            .init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_LENGTH_BITS, ByteArray(12)))
        return { encoded, associatedData ->
            CustodyRecordCipher.decrypt(encoded, key, associatedData)
        }
    }

    private fun existingKey(): SecretKey {
        // The AndroidKeyStore provider must be loaded with a null parameter before entries can be
        // read.
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        return requireNotNull(keyStore.getKey(KEY_ALIAS, null) as? SecretKey) {
            "Recovery encryption key is unavailable"
        }
    }

    /**
     * Locking on the companion's KEY_LOCK, which every instance shares, stops two threads from
     * each generating a key under the same alias.
     */
    private fun getOrCreateKey(): SecretKey = synchronized(KEY_LOCK) {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey) ?: run {
            // Cached entries were verified under whatever key existed before, so they are dropped
            // before a new key replaces it.
            VERIFIED_READS.clearScopePrefix(cacheScope)
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER)
            generator.init(
                KeyGenParameterSpec.Builder(
                    KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setRandomizedEncryptionRequired(true)
                    .build(),
            )
            generator.generateKey()
        }
    }

    private companion object {
        const val PREFERENCES_NAME = "tracking_secrets_encrypted"
        const val KEY_ALIAS = "dorvonor.carrier.api-secrets.v1"
        const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TAG_LENGTH_BITS = 128
        const val KEY_PROOF_TEXT = "verified-plaintext-key-proof-v1"
        /**
         * Companion values are shared by every instance in the process; entries are kept apart
         * only by their cacheScope prefix.
         */
        val KEY_LOCK = Any()
        val VERIFIED_READS = VerifiedPlaintextCache()
    }
}
