/*
 * Computes a SHA-256 hex fingerprint for a database file and for its "-wal" and "-journal"
 * siblings. The result always has three entries, in the order main file, WAL, journal. A missing
 * file, or a WAL of zero length, gives null. Any file that fails the checks makes check throw an
 * IllegalStateException, so no fingerprint is returned.
 */
package com.dorvonor.carrier.data

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

fun ammunitionJournalFingerprint(file: File): List<String?> =
    listOf(file, File(file.parentFile, "${file.name}-wal"), File(file.parentFile, "${file.name}-journal"))
        .map { sibling ->
            if (!sibling.exists()) return@map null
            // Rejects anything that is not a regular file, and any path whose canonical form
            // differs from its absolute form, such as a path reached through a symlink.
            check(sibling.isFile && sibling.canonicalFile == sibling.absoluteFile)
            // The main file must be between 1 and 67,108,864 bytes (64 MiB). The siblings may be
            // empty but have the same upper limit.
            check((if (sibling == file) 1L else 0L) <= sibling.length() && sibling.length() < 67_108_865L)
            // An empty WAL file is treated the same as a missing one.
            if (sibling.name == "${file.name}-wal" && sibling.length() == 0L) return@map null
            FileInputStream(sibling).use { input ->
                val hash = MessageDigest.getInstance("SHA-256")
                val buffer = ByteArray(65_536)
                // Reads in 64 KiB chunks until read returns -1, and hashes only the bytes actually
                // read.
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    hash.update(buffer, 0, read)
                }
                // Masks each byte to the range 0 to 255 so that negative bytes still print as two
                // hex digits. This gives a 64-character string.
                hash.digest().joinToString("") { "%02x".format(it.toInt() and 255) }
            }
        }
