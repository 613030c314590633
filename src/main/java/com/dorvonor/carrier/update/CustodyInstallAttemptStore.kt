/*
 * Persists at most one install attempt in a no-backup app directory, using AtomicFile for
 * replacement and refusing to act on anything unexpected on disk. Each public method holds one
 * process-wide lock and runs checkPath. write reads the existing record before and after replacing
 * it, so a damaged state blocks writing until preserveInterrupted moves the directory aside.
 */
package com.dorvonor.carrier.update

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.util.UUID

class CustodyInstallAttemptStore(
    context: Context
) {
    private val root = context.noBackupFilesDir.canonicalFile
    private val directory = File(root, "custody-update")
    private val file = File(directory, "install-attempt.v1")

    fun read(): CustodyInstallAttempt? = synchronized(LOCK) {
        checkPath()
        // Leftover .new or .bak files from an interrupted AtomicFile write are an error here
        // instead of being recovered.
        check(
            !File("${file.path}.new").exists() &&
                !File("${file.path}.bak").exists()
        )
        if (!file.exists()) return null
        check(file.isFile)
        val length = file.length()
        check(length in 1L..CustodyInstallAttemptPolicy.MAX_BYTES.toLong())
        val bytes = file.inputStream().use { input ->
            val buffer = ByteArray(CustodyInstallAttemptPolicy.MAX_BYTES + 1)
            var offset = 0
            while (offset < buffer.size) {
                val read = input.read(buffer, offset, buffer.size - offset)
                if (read == -1) break
                check(read > 0)
                offset += read
            }
            buffer.copyOf(offset)
        }
        return CustodyInstallAttemptPolicy.decode(bytes)
    }

    fun write(attempt: CustodyInstallAttempt) = synchronized(LOCK) {
        val bytes = CustodyInstallAttemptPolicy.encode(attempt)
        // Throws if the current record is unreadable, so a damaged state is never overwritten.
        read()
        // mkdir creates only the last level; root must already exist.
        check(directory.isDirectory || directory.mkdir())
        checkPath()
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(bytes)
            // Forces the data to storage before finishWrite commits it.
            output.fd.sync()
            atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
        // Read-back must equal the attempt with signers sorted, matching the order encode writes.
        check(
            read() ==
                attempt.copy(
                    target = attempt.target.copy(
                        signerSha256 = attempt.target.signerSha256.sorted()
                    )
                )
        )
    }

    fun preserveInterrupted() = synchronized(LOCK) {
        checkPath()
        // Only an unreadable state may be parked; a missing directory makes read return null, so
        // this check fails.
        check(runCatching { read() }.isFailure)
        val children = checkNotNull(directory.listFiles())
        check(
            children.isNotEmpty() &&
                children.size <= 3 &&
                children.all {
                    it.name in setOf(
                        file.name,
                        "${file.name}.new",
                        "${file.name}.bak"
                    ) &&
                        it.isFile &&
                        it.canonicalFile == it.absoluteFile
                }
        )
        // Move the unreadable attempt directory aside under a fresh name.
        val parkedDirectory = File(
            root,
            "custody-update-held-${UUID.randomUUID()}"
        )
        check(
            directory.parentFile == root &&
                parkedDirectory.parentFile == root &&
                parkedDirectory.canonicalFile == parkedDirectory.absoluteFile &&
                !parkedDirectory.exists()
        )
        check(directory.renameTo(parkedDirectory))
        check(!directory.exists() && parkedDirectory.isDirectory)
    }

    private fun checkPath() {
        check(root.isDirectory)
        // Canonical and absolute paths must agree, so no symbolic link redirects the directory or
        // its files.
        check(directory.canonicalFile == directory.absoluteFile)
        check(file.canonicalFile == file.absoluteFile)
        if (!directory.exists()) return
        check(directory.isDirectory)
        listOf(
            file,
            File("${file.path}.new"),
            File("${file.path}.bak")
        ).forEach {
            check(it.canonicalFile == it.absoluteFile)
            check(!it.exists() || it.isFile)
        }
    }

    /**
     * Shared by all instances in the process; synchronized is reentrant, so write can call read
     * while holding it.
     */
    companion object { private val LOCK = Any() }
}
