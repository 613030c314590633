/*
 * Stores custody records as encrypted files in one subdirectory of the app's no-backup storage,
 * while legacy keys are read and written through SecureSecretStore instead. Every public method
 * holds one shared lock, checks the key with CustodyRecordPolicy, and confines paths by comparing
 * canonical parents. Writes go through AtomicFile and are read back and compared before returning.
 * Normal reads throw while a staged .new file or a pending hold exists, so recoverInterruptedFiles
 * has to clear those first. It does this in three passes: it turns interrupted writes into holds,
 * restores or archives the holds, then refills torn staged records.
 */
package com.dorvonor.carrier.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.nio.charset.CharacterCodingException
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.AEADBadTagException
import org.json.JSONObject

class EncryptedCustodyRecordStore(context: Context) {
    /**
     * The canonical form is the anchor for every containment check, so the directory must sit
     * directly under this resolved path.
     */
    private val noBackupRoot = context.noBackupFilesDir.canonicalFile
    private val directory = File(noBackupRoot, "mobile-custody-v2")
    private val secrets = SecureSecretStore(context)

    fun read(key: String) = synchronized(FILE_LOCK) {
        CustodyRecordPolicy.requireKey(key)
        // File keys read with existingStorageKey false, so a leftover pending hold blocks the
        // read.
        if (CustodyRecordPolicy.isLegacy(key)) secrets.get(key, true) else readFile(key)
    }

    fun readForInstall(key: String): String? = synchronized(FILE_LOCK) {
        CustodyRecordPolicy.requireKey(key)
        if (CustodyRecordPolicy.isLegacy(key)) secrets.get(key, true) else {
            val file = recordFile(key)
            // Install reads refuse any .bak, .new or .tmp sibling or pending hold, so a record
            // whose last write is in doubt is never returned.
            if (listOf(".bak", ".new", ".tmp").any { File("${file.path}$it").exists() } || recoveryPendingFile(key).exists()) throw IllegalStateException(READ_FAILURE)
            if (!file.exists()) return null
            // Canonical equal to absolute rejects a record that is a symlink.
            if (!file.isFile || file.canonicalFile != file.absoluteFile) throw IllegalStateException(READ_FAILURE)
            // Reads the raw file rather than through AtomicFile, so no backup is consulted.
            val payload = String(file.inputStream().use { CustodyRecordPolicy.readBounded(it) }, Charsets.US_ASCII)
            secrets.decryptRecord(payload, CustodyRecordPolicy.associatedData(key))
        }
    }

    fun inspectFilesForInstall(): Map<String, String> = synchronized(FILE_LOCK) {
        if (!directory.exists()) emptyMap()
        else {
            if (!directory.isDirectory || directory.canonicalFile != directory.absoluteFile) throw IllegalStateException(READ_FAILURE)
            // A null listing or one over MAX_RECOVERY_FILES becomes null, which the elvis below
            // turns into READ_FAILURE.
            directory.listFiles()?.takeIf { it.size <= MAX_RECOVERY_FILES }?.associate { file ->
                requireInsideDirectory(file)
                if (!file.isFile || file.canonicalFile != file.absoluteFile) throw IllegalStateException(READ_FAILURE)
                // Archive holds may be empty and are only hashed; other names are decrypted and
                // verified only when installKey yields a key.
                val hold = CustodyRecordPolicy.installArchiveKey(file.name) != null
                val key = if (hold) null else CustodyRecordPolicy.installKey(file.name)
                val bytes = file.inputStream().use { CustodyRecordPolicy.readBounded(it, allowEmpty = hold) }
                key?.let {
                    val plaintext = secrets.decryptRecord(String(bytes, Charsets.US_ASCII), CustodyRecordPolicy.associatedData(it))
                    val json = JSONObject(plaintext)
                    val body = json.getString("body")
                    // The decrypted envelope must carry a body whose UTF-8 SHA-256 hex matches
                    // "sha256", and the body itself must declare version 2.
                    if (json.getString("sha256") != digest(body) || JSONObject(body).getInt("version") != 2) error("Check failed.")
                    // Page records are content addressed: the name suffix must equal the digest of
                    // the whole plaintext.
                    if (it.startsWith("mobile_custody_v2_page_") && it != "mobile_custody_v2_page_${digest(plaintext)}") error("Check failed.")
                }
                // Maps each file name to the lowercase 64-character hex SHA-256 of its raw bytes.
                file.name to MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
            } ?: throw IllegalStateException(READ_FAILURE)
        }
    }

    private fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    fun write(key: String, value: String) = synchronized(FILE_LOCK) {
        CustodyRecordPolicy.requireKey(key)
        if (CustodyRecordPolicy.isLegacy(key)) {
            secrets.get(key, true)
            require(value.isNotBlank())
            secrets.put(key, value, true)
            // Reads the stored value back and fails unless it matches what was written.
            check(secrets.get(key, true) == value) { WRITE_FAILURE }
        } else writeFile(key, value)
    }

    fun recoverInterruptedFiles(): Unit = synchronized(FILE_LOCK) {
        secrets.clearVerifiedReads()
        if (directory.exists() && !directory.isDirectory) throw IllegalStateException(READ_FAILURE)
        if (!directory.exists()) return
        val files = directory.listFiles() ?: throw IllegalArgumentException(READ_FAILURE)
        if (files.size > MAX_RECOVERY_FILES) throw IllegalStateException(READ_FAILURE)
        // With no .enc.new, .enc.HOLD.pending or .torn names, recovery returns without touching
        // any file.
        val interrupted = files.filter { it.name.endsWith(".enc.new") || it.name.endsWith(".enc.HOLD.pending") || it.name.endsWith(".torn") }
        if (interrupted.isEmpty()) return
        val decryptor = secrets.recordRecoveryDecryptor()
        // Interrupted atomic writes become pending holds, or are archived if a hold already exists.
        interrupted.filter { it.name.endsWith(".enc.new") }.forEach { file ->
            val key = CustodyRecordPolicy.atomicPendingKey(file.name)
            require(!CustodyRecordPolicy.isLegacy(key))
            // Called only for its path checks; the result is not used.
            recordFile(key)
            val hold = recoveryPendingFile(key)
            // An existing hold is never replaced; the extra staged file is archived under a unique
            // name instead.
            if (hold.exists()) movePreserving(file, archiveFile(key, "interrupted-recovery")) else movePreserving(file, hold)
        }
        // Pending holds restore a missing record, or are archived next to an existing one.
        for (file in directory.listFiles() ?: throw IllegalArgumentException(READ_FAILURE)) {
            if (!file.name.endsWith(".enc.HOLD.pending")) continue
            val key = CustodyRecordPolicy.recoveryPendingKey(file.name)
            require(!CustodyRecordPolicy.isLegacy(key))
            requireInsideDirectory(file)
            val target = recordFile(key)
            val backup = File("${target.path}.bak")
            if (target.exists() || backup.exists()) {
                // The pending-hold guard is bypassed because this hold exists. The current record
                // must still decrypt before the hold is archived as preserved.
                requireNotNull(readFile(key, true))
                movePreserving(file, archiveFile(key, "preserved"))
            } else {
                val plaintext = try {
                    val data = file.inputStream().use { CustodyRecordPolicy.readBounded(it) }
                    decryptor(String(data, Charsets.US_ASCII), CustodyRecordPolicy.associatedData(key))
                } catch (_: AEADBadTagException) { null } catch (_: CharacterCodingException) { null } catch (_: IllegalArgumentException) { null }
                if (plaintext == null) movePreserving(file, archiveFile(key, "torn")) else {
                    // Uses existingStorageKey true because the hold is still present until it is
                    // moved on the next line.
                    writeFile(key, plaintext, true)
                    movePreserving(file, archiveFile(key, "restored"))
                }
            }
        }
        // Torn staged records are filled from their active record when still missing.
        for (file in (directory.listFiles() ?: throw IllegalArgumentException(READ_FAILURE)).filter { it.name.endsWith(".torn") }) {
            // Names without a torn key or active counterpart are skipped and left in place.
            val base = CustodyRecordPolicy.tornArchiveKey(file.name) ?: continue
            val active = CustodyRecordPolicy.activeForStaged(base) ?: continue
            requireInsideDirectory(file)
            if (readFile(base, true) == null) {
                // If the active record is also missing, the torn file is left unarchived.
                val value = readFile(active, true) ?: continue
                writeFile(base, value, true)
            }
            // Archived whether or not a copy was needed.
            movePreserving(file, archiveFile(base, "reconciled"))
        }
    }

    private fun writeFile(key: String, value: String, existingStorageKey: Boolean = false) {
        // Reading first makes a write fail when the current record is undecryptable or an
        // interrupted artifact exists.
        readFile(key, existingStorageKey)
        val associatedData = CustodyRecordPolicy.associatedData(key)
        val payload = if (existingStorageKey) secrets.encryptExistingRecord(value, associatedData) else secrets.encryptRecord(value, associatedData)
        check(directory.isDirectory || directory.mkdirs()) { WRITE_FAILURE }
        val file = recordFile(key)
        val atomic = AtomicFile(file)
        val stream = atomic.startWrite()
        try {
            stream.write(payload.toByteArray(Charsets.US_ASCII))
            // Forces the bytes to disk before finishWrite renames the new file over the record.
            stream.fd.sync()
            atomic.finishWrite(stream)
        } catch (error: Throwable) {
            // Discards the partial write before rethrowing as WRITE_FAILURE.
            atomic.failWrite(stream)
            throw IllegalStateException(WRITE_FAILURE, error)
        }
        check(readFile(key, existingStorageKey) == value) { WRITE_FAILURE }
    }

    private fun readFile(key: String, existingStorageKey: Boolean = false): String? {
        if (directory.exists() && !directory.isDirectory) throw IllegalStateException(READ_FAILURE)
        val file = recordFile(key)
        val backup = File("${file.path}.bak")
        val staged = File("${file.path}.new")
        // A staged write always blocks; a pending hold blocks only ordinary reads, not recovery.
        if (staged.exists() || (!existingStorageKey && recoveryPendingFile(key).exists())) throw IllegalStateException("중단된 암호화 기록이 있습니다. 원본을 보존하고 저장 복구를 확인해 주세요.")
        // Returns null only when neither the record nor its backup exists.
        if (!file.exists() && !backup.exists()) return null
        if (file.exists() && !file.isFile || backup.exists() && !backup.isFile) throw IllegalStateException(READ_FAILURE)
        return try {
            // AtomicFile.openRead prefers an existing .bak over the base file, completing an
            // interrupted commit.
            val payload = String(AtomicFile(file).openRead().use { CustodyRecordPolicy.readBounded(it) }, Charsets.US_ASCII)
            secrets.decryptRecord(payload, CustodyRecordPolicy.associatedData(key))
        } catch (error: Exception) { throw IllegalStateException(READ_FAILURE, error) }
    }

    private fun recoveryPendingFile(key: String) = File(directory, "$key.enc.HOLD.pending").also(::requireInsideDirectory)
    /**
     * The random UUID keeps archive names distinct, so movePreserving does not find an existing
     * destination.
     */
    private fun archiveFile(key: String, outcome: String) = File(directory, "$key.enc.HOLD.${UUID.randomUUID()}.$outcome").also(::requireInsideDirectory)
    /**
     * Checks both that the directory sits under the no-backup root and that the file's canonical
     * parent is that directory, rejecting symlinks or path segments in keys.
     */
    private fun requireInsideDirectory(file: File) { if (directory.canonicalFile.parentFile != noBackupRoot || file.canonicalFile.parentFile != directory.canonicalFile) throw IllegalStateException(READ_FAILURE) }
    private fun movePreserving(source: File, destination: File) {
        requireInsideDirectory(source); requireInsideDirectory(destination)
        // Only a rename is attempted, never a copy, and an existing destination is never
        // overwritten.
        if (!source.isFile || destination.exists() || !source.renameTo(destination)) throw IllegalStateException("중단된 원문을 안전하게 보존하지 못했습니다. 복구를 중단했습니다.")
    }

    private fun recordFile(key: String): File {
        val file = File(directory, "$key.enc")
        val parent = directory.canonicalFile
        if (parent.parentFile != noBackupRoot) throw IllegalStateException(READ_FAILURE)
        // The .bak and .new siblings are checked too, since AtomicFile and recovery touch them.
        listOf(file, File("${file.path}.bak"), File("${file.path}.new")).forEach {
            if (it.canonicalFile.parentFile != parent) throw IllegalStateException(READ_FAILURE)
        }
        return file
    }

    private companion object {
        const val READ_FAILURE = "암호화된 보관 기록을 읽지 못했습니다. 원본을 보존하고 복구를 확인해 주세요."
        const val WRITE_FAILURE = "암호화 기록의 저장을 확인하지 못했습니다. 서버 전송을 중단했습니다."
        /**
         * Caps how many directory entries recovery and install inspection accept.
         */
        const val MAX_RECOVERY_FILES = 20_000
        /**
         * Held in the companion, so separate store instances also serialize on it.
         */
        val FILE_LOCK = Any()
    }
}
