/*
 * Keeps location events as one JSON object per line in a single file, checks every line on each
 * read, and rewrites the whole file through a synced temporary copy. All public methods hold one
 * lock object shared by every instance, so reads and writes in this process are serialized. Reads
 * also reduce lines older than thirty days to reconciliation-only stubs. Stubs are still counted
 * and snapshotted, but they are never handed out for replay and stay until acknowledged.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.TrackingSession
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class FileBackedOfflineQueue(
    directory: File,
    private val queueFile: File = File(directory, "offline_location_queue.ndjson"),
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) {
    init {
        // Construction fails if the directory neither exists nor can be created.
        check(directory.isDirectory || directory.mkdirs())
    }

    /**
     * Returns the line count after the call; enqueuing an event id that is already stored, with
     * the same content, leaves the file untouched and the count unchanged.
     */
    fun enqueue(jsonLine: String): Int = synchronized(ProcessFileLock) {
        require(jsonLine.isNotBlank() && '\n' !in jsonLine && '\r' !in jsonLine)
        val queued = entry(jsonLine)
        // Rejects stubs and lines without a received timestamp, so callers can only add raw
        // replayable events.
        require(queued.replayable && PayloadJson.receivedAtEpochMillis(jsonLine) != null)
        val lines = retainedLines()
        val existing = lines.firstOrNull { PayloadJson.eventId(it) == queued.eventId }
        // A duplicate event id is accepted only if it matches the stored line or its redacted
        // stub, for example an event older than thirty days that was already reduced on disk.
        require(existing == null || existing == jsonLine || existing == redactExpired(jsonLine)) {
            "Queued event IDs are immutable"
        }
        if (existing == null) {
            // Expired input is stored already redacted.
            replaceQueue(lines + redactExpired(jsonLine))
        }
        lines.size + if (existing == null) 1 else 0
    }

    fun count(): Int = synchronized(ProcessFileLock) { retainedLines().size }

    /**
     * Returns replayable lines from all sessions in file order, not sequence order.
     */
    fun peekBatch(limit: Int): List<String> = synchronized(ProcessFileLock) {
        require(limit > 0)
        retainedLines()
            .filter { entry(it).replayable }
            .take(limit)
    }

    fun peekBatch(session: TrackingSession, limit: Int): List<String> =
        synchronized(ProcessFileLock) {
            require(limit > 0)
            // The session-scoped batch is ordered by sequence and skips stubs.
            snapshot(session).filter { it.replayable }.take(limit).map { it.json }
        }

    /**
     * Includes stubs; throws IllegalArgumentException when two lines of the session share a
     * sequence or an event id, and leaves the file unchanged.
     */
    fun snapshot(session: TrackingSession): List<QueuedLocation> = synchronized(ProcessFileLock) {
        retainedLines()
            .filter {
                PayloadJson.belongsToSession(
                    it,
                    session.organizationId,
                    session.tripId,
                    session.sessionId,
                )
            }
            .map(::entry)
            .sortedBy { it.sequence }
            .also { locations ->
                require(locations.map { it.sequence }.distinct().size == locations.size) {
                    "Conflicting local sequences; retain for reconciliation"
                }
                require(locations.map { it.eventId }.distinct().size == locations.size)
            }
    }

    fun acknowledge(eventIds: Set<String>) = synchronized(ProcessFileLock) {
        // An empty set skips the read entirely, so no redaction rewrite happens.
        if (eventIds.isNotEmpty()) {
            // Removes every line with a listed id, stubs included; unknown ids are ignored.
            replaceQueue(retainedLines().filterNot { PayloadJson.eventId(it) in eventIds })
        }
    }

    private fun retainedLines(): List<String> {
        val raw = if (queueFile.exists()) {
            queueFile.readLines().filter { it.isNotBlank() }
        } else {
            emptyList()
        }
        // Parses every line before any rewrite, so one malformed line makes every public call
        // throw and blocks the redaction pass.
        raw.forEach { entry(it) }
        val redacted = raw.map(::redactExpired)
        // Writes back only when some line was redacted, so most reads leave the file alone.
        if (redacted != raw) replaceQueue(redacted)
        return redacted
    }

    // Lines older than the raw retention window are reduced to a reconciliation-only stub.
    private fun redactExpired(line: String): String {
        val payload = JSONObject(line)
        // Keeps the line if it is already a stub or was received within the window. With now at
        // 3,000,000,000 the cutoff is 408,000,000, so a line received at 408,000,000 stays and one
        // at 407,999,999 is redacted.
        if (payload.optBoolean(
                "reconciliation_only",
                false,
            ) ||
            payload.getLong("received_at_epoch_ms") >=
            nowEpochMillis() - RAW_LOCATION_RETENTION_MILLIS
        ) {
            return line
        }
        return JSONObject().apply {
            for (field in listOf(
                "event_id",
                "organization_id",
                "trip_id",
                "session_id",
                "sequence",
                "received_at_epoch_ms",
            )) {
                put(field, payload.get(field))
            }
            put("reconciliation_only", true)
            put("reason", "RAW_RETENTION_EXPIRED")
            // The fingerprint is computed from the full original line.
            put("payload_fingerprint", LocationFingerprint.of(line))
        }.toString()
    }

    private fun entry(line: String): QueuedLocation {
        val payload = JSONObject(line)
        val eventId = payload.getString("event_id")
        val sequence = payload.getLong("sequence")
        // Missing fields throw from the JSONObject getters; present ones must be nonblank, and the
        // sequence must be positive.
        require(eventId.isNotBlank() && sequence > 0)
        listOf("organization_id", "trip_id", "session_id").forEach {
            require(payload.getString(it).isNotBlank())
        }
        return QueuedLocation(
            eventId,
            sequence,
            line,
            !payload.optBoolean("reconciliation_only", false),
        )
    }

    private fun replaceQueue(lines: List<String>) {
        val temporary = File(queueFile.parentFile, "${queueFile.name}.tmp")
        // Data is synced to disk before the rename. The temporary file sits beside the queue so
        // the move can be atomic, and an empty list produces an empty file.
        temporary.outputStream().use { output ->
            output.write(
                lines.joinToString(separator = "\n", postfix = if (lines.isEmpty()) "" else "\n")
                    .toByteArray(Charsets.UTF_8)
            )
            output.fd.sync()
        }
        Files.move(
            temporary.toPath(),
            queueFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE,
        )
    }

    companion object {
        /**
         * Thirty days in milliseconds: 2,592,000,000.
         */
        private const val RAW_LOCATION_RETENTION_MILLIS = 30L * 24L * 60L * 60L * 1000L
        /**
         * Static, so it serializes every instance in this class loader but not other processes.
         */
        private val ProcessFileLock = Any()

        fun hasPendingForInstall(directory: File): Boolean = synchronized(ProcessFileLock) {
            if (!directory.exists()) return@synchronized false
            val canonicalDirectory = directory.canonicalFile
            check(canonicalDirectory.isDirectory)
            // Any leftover file named after the queue plus a dot, such as the .tmp copy left by an
            // interrupted replaceQueue, raises IllegalStateException instead of giving an answer.
            if (checkNotNull(canonicalDirectory.listFiles()).any {
                    it.name.startsWith("offline_location_queue.ndjson.")
                }
            ) {
                error("중단된 위치 기록 저장이 있습니다.")
            }
            val queue = File(canonicalDirectory, "offline_location_queue.ndjson")
            if (!queue.exists()) return@synchronized false
            // Requires a regular file whose canonical path equals its absolute path.
            check(queue.isFile && queue.canonicalFile == queue.absoluteFile)
            // True when the file holds at least one byte; the content is not parsed.
            queue.inputStream().use { it.read() != -1 }
        }
    }
}
