/*
 * Keeps an on-device evidence journal of ammunition requests, their cancellations, notes and
 * censuses in SQLite, and stores each request body and server receipt only as ciphers from
 * SecureSecretStore. Every row is keyed by a hashed identity context and a command id, and
 * triggers keep each original and each census closure unchangeable and every row undeletable.
 * Writers follow the same order: prepare a row as UNCONFIRMED, then record the receipt. Each
 * writer reads the row back and checks it. All entry points lock one process-wide monitor, and
 * inspectForInstall checks a journal file read-only without changing it.
 */
package com.dorvonor.carrier.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Owns one open database connection until close(). Every public method locks the shared LOCK, so
 * calls from different instances in the same process run one at a time.
 */
class MobileAmmunitionJournal(context: Context) : AutoCloseable {
    private val secrets = SecureSecretStore(context.applicationContext)
    private val database: SQLiteDatabase
    init {
        // The path is canonicalized and its parent is compared with the no-backup root, so the
        // database file can only resolve directly inside that directory.
        val root = context.noBackupFilesDir.canonicalFile
        val file = File(root, "mobile-ammunition-v1.db")
        check(file.canonicalFile.parentFile == root)
        // The error handler throws instead of letting the platform handle a corrupt file, so a
        // damaged journal stops the constructor rather than being replaced.
        database = SQLiteDatabase.openOrCreateDatabase(file.absolutePath, null) {
            throw IllegalStateException("실탄 기록을 안전하게 읽지 못했습니다. 원본을 지우지 말고 복구를 확인해 주세요.")
        }
        // If any schema step throws, the catch closes the connection before rethrowing, so a
        // failed constructor leaves no open handle.
        try {
            synchronized(LOCK) {
                database.enableWriteAheadLogging()
                // A new file reports version 0 and gets the full schema. An older journal, for
                // example version 3, keeps its tables, because every statement is IF NOT EXISTS,
                // gains the note and census tables and is then stamped 5. Version 6 or higher, or
                // a negative version, stops here.
                val version = database.version
                if (version < 0 || version >= 6)
                    throw IllegalStateException("지원하지 않는 실탄 보관함입니다. 기존 기록을 보존해 주세요.")
                database.execSQL("CREATE TABLE IF NOT EXISTS ammunition_requests(context_id TEXT NOT NULL, command_id TEXT NOT NULL, created_at INTEGER NOT NULL, request_cipher TEXT NOT NULL, receipt_cipher TEXT, state TEXT NOT NULL, PRIMARY KEY(context_id, command_id))")
                database.execSQL("CREATE INDEX IF NOT EXISTS ammunition_pending ON ammunition_requests(context_id, state, created_at)")
                // The trigger aborts any UPDATE that touches the key, timestamp or request cipher.
                // Only receipt_cipher and state can change after the insert.
                database.execSQL("CREATE TRIGGER IF NOT EXISTS ammunition_original_immutable BEFORE UPDATE OF context_id, command_id, created_at, request_cipher ON ammunition_requests BEGIN SELECT RAISE(ABORT, 'original ammunition request is immutable'); END")
                database.execSQL("CREATE TRIGGER IF NOT EXISTS ammunition_no_delete BEFORE DELETE ON ammunition_requests BEGIN SELECT RAISE(ABORT, 'ammunition evidence is retained'); END")
                // operation_id holds the command id of the request being cancelled.
                // UNIQUE(context_id, operation_id) allows at most one cancellation per request,
                // and cancellation() relies on this.
                database.execSQL("CREATE TABLE IF NOT EXISTS ammunition_cancellations(context_id TEXT NOT NULL, command_id TEXT NOT NULL, operation_id TEXT NOT NULL, created_at INTEGER NOT NULL, request_cipher TEXT NOT NULL, receipt_cipher TEXT, state TEXT NOT NULL, PRIMARY KEY(context_id, command_id), UNIQUE(context_id, operation_id))")
                database.execSQL("CREATE TRIGGER IF NOT EXISTS ammunition_cancel_original_immutable BEFORE UPDATE OF context_id, command_id, operation_id, created_at, request_cipher ON ammunition_cancellations BEGIN SELECT RAISE(ABORT, 'original cancellation is immutable'); END")
                database.execSQL("CREATE TRIGGER IF NOT EXISTS ammunition_cancel_no_delete BEFORE DELETE ON ammunition_cancellations BEGIN SELECT RAISE(ABORT, 'cancellation evidence is retained'); END")
                database.execSQL("CREATE TABLE IF NOT EXISTS ammunition_notes(context_id TEXT NOT NULL, command_id TEXT NOT NULL, created_at INTEGER NOT NULL, request_cipher TEXT NOT NULL, receipt_cipher TEXT, state TEXT NOT NULL, PRIMARY KEY(context_id, command_id))")
                database.execSQL("CREATE INDEX IF NOT EXISTS ammunition_note_pending ON ammunition_notes(context_id, state, created_at)")
                database.execSQL("CREATE TRIGGER IF NOT EXISTS ammunition_note_original_immutable BEFORE UPDATE OF context_id, command_id, created_at, request_cipher ON ammunition_notes BEGIN SELECT RAISE(ABORT, 'original note is immutable'); END")
                database.execSQL("CREATE TRIGGER IF NOT EXISTS ammunition_note_no_delete BEFORE DELETE ON ammunition_notes BEGIN SELECT RAISE(ABORT, 'note evidence is retained'); END")
                // Besides its own receipt, a census row holds an optional closure: its id,
                // timestamp and cipher. These stay NULL until prepareCensusClosure fills them.
                database.execSQL("CREATE TABLE IF NOT EXISTS ammunition_censuses(context_id TEXT NOT NULL,command_id TEXT NOT NULL,created_at INTEGER NOT NULL,request_cipher TEXT NOT NULL,receipt_cipher TEXT,state TEXT NOT NULL,closure_id TEXT,closure_created_at INTEGER,closure_cipher TEXT,PRIMARY KEY(context_id,command_id))")
                database.execSQL("CREATE INDEX IF NOT EXISTS ammunition_census_pending ON ammunition_censuses(context_id,state,created_at)")
                database.execSQL("CREATE TRIGGER IF NOT EXISTS ammunition_census_original_immutable BEFORE UPDATE OF context_id,command_id,created_at,request_cipher ON ammunition_censuses BEGIN SELECT RAISE(ABORT,'original census is immutable'); END")
                // The WHEN clause makes the closure columns writable only while closure_id is
                // NULL. Once a closure is stored, any later change to them aborts.
                database.execSQL("CREATE TRIGGER IF NOT EXISTS ammunition_census_closure_immutable BEFORE UPDATE OF closure_id,closure_created_at,closure_cipher ON ammunition_censuses WHEN OLD.closure_id IS NOT NULL BEGIN SELECT RAISE(ABORT,'original census closure is immutable'); END")
                database.execSQL("CREATE TRIGGER IF NOT EXISTS ammunition_census_no_delete BEFORE DELETE ON ammunition_censuses BEGIN SELECT RAISE(ABORT,'census evidence is retained'); END")
                database.version = 5
            }
        } catch (error: Throwable) { database.close(); throw error }
    }
    /**
     * Builds the associated-data bytes for one record. The same bytes must be rebuilt on read, so
     * a cipher is only decrypted under the context, command id and kind it was written with.
     */
    private fun aad(identity: AmmunitionIdentity, commandId: String, kind: String) = recordAad(contextKey(identity), commandId, kind)
    /**
     * Commits only when block returns normally; any throw skips setTransactionSuccessful, and
     * endTransaction then rolls back. A return@transaction from the lambda counts as normal, so
     * the idempotent early returns commit an empty transaction.
     */
    private fun <T> transaction(block: () -> T): T {
        database.beginTransaction()
        return try { block().also { database.setTransactionSuccessful() } }
        finally { database.endTransaction() }
    }

    /**
     * Throws while the context has any note still UNCONFIRMED. Requests, cancellations and
     * censuses call this before inserting, so nothing new starts until a sent note has a known
     * result.
     */
    private fun noPendingNote(identity: AmmunitionIdentity) {
        database.rawQuery("SELECT command_id FROM ammunition_notes WHERE context_id=? AND state='UNCONFIRMED' LIMIT 1", arrayOf(contextKey(identity))).use { if (it.moveToFirst()) throw IllegalStateException("보관한 조사 노트의 결과를 먼저 확인해 주세요.") }
    }
    /**
     * Throws if a census in the context already uses commandId as its own id or its closure id, or
     * if any census is still UNCONFIRMED. This keeps command ids unique across censuses and
     * closures, and blocks new work while a census result is unknown.
     */
    private fun noCensusConflict(identity: AmmunitionIdentity, commandId: String) {
        database.rawQuery("SELECT command_id FROM ammunition_censuses WHERE context_id=? AND (command_id=? OR closure_id=? OR state='UNCONFIRMED') LIMIT 1",arrayOf(contextKey(identity),commandId,commandId)).use{if(it.moveToFirst())throw IllegalStateException("보관한 전체 실사 원문의 결과를 먼저 확인해 주세요.")}
    }

    /**
     * Decrypts and rebuilds the stored request and its receipt, cross-checking each against the
     * row. Any mismatch throws instead of returning partial data, and a missing row returns null
     * from read itself.
     */
    fun read(identity: AmmunitionIdentity, commandId: String): StoredAmmunitionRequest? = synchronized(LOCK) {
        database.rawQuery("SELECT created_at, request_cipher, receipt_cipher, state FROM ammunition_requests WHERE context_id = ? AND command_id = ?", arrayOf(contextKey(identity), commandId)).use { cursor ->
            if (!cursor.moveToFirst()) return null
            // The decrypted JSON carries the identity, and the check on the next line compares it
            // with the caller's identity. A row can only be returned to the identity that wrote
            // it.
            val record = JSONObject(secrets.decryptRecord(cursor.getString(1), aad(identity, commandId, "request")))
            check(MobileAmmunitionJson.identity(record.getJSONObject("identity")) == identity)
            val original = MobileAmmunitionJson.restore(identity, commandId, cursor.getLong(0), record.getString("requestBody"))
            // The receipt is parsed against the rebuilt original, so a receipt is only accepted if
            // it fits the request it is stored with.
            val receipt = if (cursor.isNull(2)) null else MobileAmmunitionJson.receipt(secrets.decryptRecord(cursor.getString(2), aad(identity, commandId, "receipt")), original)
            // The state column must equal the receipt's status, or UNCONFIRMED when no receipt is
            // stored. For example, a row holding a PENDING receipt but marked UNCONFIRMED throws.
            val expected = receipt?.status ?: "UNCONFIRMED"
            if (cursor.getString(3) != expected) throw IllegalStateException("실탄 보관함의 상태와 원문이 다릅니다. 기록을 보존해 주세요.")
            // Attaches the cancellation, if any, that targets this request. Every
            // StoredAmmunitionRequest from read already carries it.
            StoredAmmunitionRequest(original, receipt).let { it.copy(cancellation = cancellation(it)) }
        }
    }

    /**
     * Looks up the single cancellation whose operation_id is this request's command id and
     * decrypts it under the cancellation's own command id. Like read, it checks that the state
     * column matches the receipt status.
     */
    private fun cancellation(record: StoredAmmunitionRequest): StoredAmmunitionCancellation? {
        val original = record.original
        return database.rawQuery("SELECT command_id, created_at, request_cipher, receipt_cipher, state FROM ammunition_cancellations WHERE context_id = ? AND operation_id = ?", arrayOf(contextKey(original.identity), original.commandId)).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val cancelId = cursor.getString(0)
            val draft = MobileAmmunitionCancellationJson.restore(original, cancelId, cursor.getLong(1), secrets.decryptRecord(cursor.getString(2), aad(original.identity, cancelId, "cancel-request")))
            // settled receives the whole stored request, not just the draft, so a cancellation
            // receipt is checked against the request's receipt too.
            val receipt = if (cursor.isNull(3)) null else MobileAmmunitionCancellationJson.settled(secrets.decryptRecord(cursor.getString(3), aad(original.identity, cancelId, "cancel-receipt")), record)
            val expected = receipt?.status ?: "UNCONFIRMED"
            check(cursor.getString(4) == expected)
            StoredAmmunitionCancellation(draft, receipt)
        }
    }

    /**
     * Stores a cancellation draft for a request whose receipt is PENDING. Calling it again with
     * the same draft returns the stored record; a different draft for the same request fails the
     * check.
     */
    fun prepareCancellation(original: AmmunitionDraft, cancellation: AmmunitionCancelDraft): StoredAmmunitionRequest = synchronized(LOCK) {
        transaction {
            // Rebuilding the draft from its own fields must give the same value, so only drafts
            // that restore round-trips are stored.
            check(MobileAmmunitionCancellationJson.restore(original, cancellation.commandId, cancellation.createdAt, cancellation.requestBody) == cancellation)
            val request = requireNotNull(read(original.identity, original.commandId))
            check(request.original == original)
            // Only a request the server left PENDING can be cancelled. A missing receipt or a
            // final status fails this check.
            check(request.receipt?.status == "PENDING")
            request.cancellation?.let { check(it.original == cancellation); return@transaction request }
            noCensusConflict(original.identity, cancellation.commandId)
            noPendingNote(original.identity)
            // The cancellation's command id must not already be used by a note or a request in the
            // same context.
            database.rawQuery("SELECT command_id FROM ammunition_notes WHERE context_id=? AND command_id=? UNION ALL SELECT command_id FROM ammunition_requests WHERE context_id=? AND command_id=? LIMIT 1",arrayOf(contextKey(original.identity),cancellation.commandId,contextKey(original.identity),cancellation.commandId)).use{check(!it.moveToFirst())}
            // Only one cancellation per context may have an unknown result at a time.
            database.rawQuery("SELECT command_id FROM ammunition_cancellations WHERE context_id = ? AND state = 'UNCONFIRMED' LIMIT 1", arrayOf(contextKey(original.identity))).use { if (it.moveToFirst()) throw IllegalStateException("보관한 원래 취소 결과를 먼저 확인해 주세요.") }
            // The receipt column starts NULL and the state starts UNCONFIRMED. The request body is
            // encrypted under the cancellation's command id with the kind cancel-request, which is
            // what cancellation() decrypts with.
            database.execSQL("INSERT INTO ammunition_cancellations VALUES (?, ?, ?, ?, ?, NULL, 'UNCONFIRMED')", arrayOf(contextKey(original.identity), cancellation.commandId, original.commandId, cancellation.createdAt, secrets.encryptRecord(cancellation.requestBody, aad(original.identity, cancellation.commandId, "cancel-request"))))
            // Reads the request back and confirms the new cancellation is attached, so a failed
            // round trip rolls back the insert.
            requireNotNull(read(original.identity, original.commandId)).also { check(it.cancellation?.original == cancellation) }
        }
    }

    /**
     * Records the server's answer to a cancellation on both the cancellation row and the original
     * request, in one transaction. The raw response is parsed before anything is written.
     */
    fun cancellationReceipt(original: AmmunitionDraft, raw: String): StoredAmmunitionRequest = synchronized(LOCK) {
        transaction {
            val request = requireNotNull(read(original.identity, original.commandId))
            check(request.original == original)
            val cancellation = requireNotNull(request.cancellation)
            val receipt = MobileAmmunitionCancellationJson.settled(raw, request)
            // A cancellation that already has a receipt only accepts a JSON-equal response; the
            // stored record is returned and nothing is written.
            cancellation.receipt?.let { check(MobileAmmunitionJson.sameJson(it.raw, raw)); return@transaction request }
            database.execSQL("UPDATE ammunition_cancellations SET receipt_cipher = ?, state = ? WHERE context_id = ? AND command_id = ?", arrayOf(secrets.encryptRecord(raw, aad(original.identity, cancellation.original.commandId, "cancel-receipt")), receipt.status, contextKey(original.identity), cancellation.original.commandId))
            // Records the same raw response as the original request's receipt through receipt().
            // The monitor is reentrant and the transaction nests, so a throw there rolls back the
            // cancellation update too.
            this.receipt(original, raw)
            requireNotNull(read(original.identity, original.commandId)).also {
                // After both writes, the request receipt and the cancellation receipt must report
                // the same status.
                check(it.receipt?.status == receipt.status && it.cancellation?.receipt?.status == receipt.status)
            }
        }
    }

    /**
     * Stores a new request draft as UNCONFIRMED, or returns the stored record when the same draft
     * was already prepared. This makes retries idempotent, and a different draft under the same
     * command id fails the check.
     */
    fun prepare(original: AmmunitionDraft): StoredAmmunitionRequest = synchronized(LOCK) {
        transaction {
            // Runs before the idempotent lookup, so even a retry of an already stored request is
            // refused while a census is unresolved or shares the id.
            noCensusConflict(original.identity, original.commandId)
            check(MobileAmmunitionJson.restore(original.identity, original.commandId, original.createdAt, original.requestBody) == original)
            val existing = read(original.identity, original.commandId)
            if (existing != null) { check(existing.original == original); return@transaction existing }
            noPendingNote(original.identity)
            val identity=contextKey(original.identity)
            // The request's command id must not already belong to a note or a cancellation.
            database.rawQuery("SELECT command_id FROM ammunition_notes WHERE context_id=? AND command_id=? UNION ALL SELECT command_id FROM ammunition_cancellations WHERE context_id=? AND command_id=? LIMIT 1",arrayOf(identity,original.commandId,identity,original.commandId)).use{check(!it.moveToFirst())}
            // A new request is refused while any earlier request or cancellation in the context
            // still has an unknown result.
            database.rawQuery("SELECT command_id FROM ammunition_requests WHERE context_id = ? AND state = 'UNCONFIRMED' LIMIT 1", arrayOf(contextKey(original.identity))).use { if (it.moveToFirst()) throw IllegalStateException("결과가 불명확한 원래 요청을 먼저 확인해 주세요.") }
            database.rawQuery("SELECT command_id FROM ammunition_cancellations WHERE context_id = ? AND state = 'UNCONFIRMED' LIMIT 1", arrayOf(contextKey(original.identity))).use { if (it.moveToFirst()) throw IllegalStateException("결과가 불명확한 원래 취소를 먼저 확인해 주세요.") }
            // The stored JSON wraps the identity with the request body, so read can prove the row
            // belongs to the caller's identity after decryption.
            database.execSQL("INSERT INTO ammunition_requests VALUES (?, ?, ?, ?, NULL, 'UNCONFIRMED')", arrayOf(contextKey(original.identity), original.commandId, original.createdAt, secrets.encryptRecord(JSONObject().put("identity", original.identity.json()).put("requestBody", original.requestBody).toString(), aad(original.identity, original.commandId, "request"))))
            requireNotNull(read(original.identity, original.commandId)).also { check(it.original == original && it.receipt == null) }
        }
    }

    /**
     * Records or updates the server receipt for a request. A receipt may move from no receipt or a
     * non-final status to a new status, but once APPROVED, CANCELLED or NOT_ACCEPTED it is frozen.
     */
    fun receipt(original: AmmunitionDraft, raw: String): StoredAmmunitionRequest = synchronized(LOCK) {
        transaction {
            val receipt = MobileAmmunitionJson.receipt(raw, original)
            val request = requireNotNull(read(original.identity, original.commandId))
            check(request.original == original)
            // Any new receipt must describe the same operation as the one already stored, checked
            // by MobileAmmunitionJson.sameOperation.
            if (request.receipt != null && !MobileAmmunitionJson.sameOperation(request.receipt, receipt)) throw IllegalStateException("원래 검토 낱개·요청 출처와 다른 영수증입니다.")
            // Terminal statuses are write-once. For example, after APPROVED, an identical JSON
            // response returns the stored record, while any other response throws and leaves the
            // row unchanged.
            if (request.receipt?.status in setOf("APPROVED","CANCELLED","NOT_ACCEPTED")) {
                check(MobileAmmunitionJson.sameJson(requireNotNull(request.receipt).raw, raw)) { "이미 확정한 영수증과 다른 응답입니다. 원래 기록은 보존했습니다." }
                return@transaction request
            }
            // For a missing or non-final receipt, the new cipher and status overwrite the old
            // ones, so a PENDING receipt can be replaced by APPROVED.
            database.execSQL("UPDATE ammunition_requests SET receipt_cipher = ?, state = ? WHERE context_id = ? AND command_id = ?", arrayOf(secrets.encryptRecord(raw, aad(original.identity, original.commandId, "receipt")), receipt.status, contextKey(original.identity), original.commandId))
            requireNotNull(read(original.identity, original.commandId)).also { check(it.receipt?.status == receipt.status) }
        }
    }

    /**
     * Returns the context's 50 newest requests plus every request still UNCONFIRMED or PENDING,
     * newest first. For example, 60 rows with 3 older pending ones give 53 entries.
     */
    fun recent(identity: AmmunitionIdentity): List<StoredAmmunitionRequest> = synchronized(LOCK) {
        val key = contextKey(identity)
        val ids = database.rawQuery("SELECT command_id FROM ammunition_requests WHERE context_id = ? AND (state IN ('UNCONFIRMED','PENDING') OR command_id IN (SELECT command_id FROM ammunition_requests WHERE context_id = ? ORDER BY created_at DESC LIMIT 50)) ORDER BY created_at DESC", arrayOf(key, key)).use { cursor -> buildList { while (cursor.moveToNext()) add(cursor.getString(0)) } }
        // Each id is fully rebuilt and verified through read, so one bad row makes the whole list
        // throw.
        ids.map { requireNotNull(read(identity, it)) }
    }

    /**
     * Collects recent requests across every context that matches the account on server origin,
     * organization, authority, device and profile principal. It throws if the account has no
     * profile principal.
     */
    fun recentForAccount(serverOrigin: String, account: MobileAccount): List<StoredAmmunitionRequest> = synchronized(LOCK) {
        val profile = requireNotNull(account.profile?.principalId)
        // context_id is a hash, so the identity can't be read from it. GROUP BY takes one row per
        // context, and decrypting that row's request recovers the identity.
        val contexts = database.rawQuery("SELECT context_id, command_id, request_cipher FROM ammunition_requests GROUP BY context_id", null).use { cursor ->
            buildList { while (cursor.moveToNext()) {
                val key = cursor.getString(0)
                val commandId = cursor.getString(1)
                val record = JSONObject(secrets.decryptRecord(cursor.getString(2), recordAad(key, commandId, "request")))
                val identity = MobileAmmunitionJson.identity(record.getJSONObject("identity"))
                // Re-hashing the decrypted identity must give the row's key, so the identity used
                // for filtering belongs to that context.
                check(contextKey(identity) == key)
                if (identity.serverOrigin == serverOrigin && identity.organizationId == account.identity.organizationId && identity.authorityId == account.identity.authorityId && identity.deviceId == account.identity.deviceId && identity.principalId == profile) add(identity)
            } }
        }
        // Results from all matching contexts are merged and sorted by creation time, newest first.
        contexts.flatMap { recent(it) }.sortedByDescending { it.original.createdAt }
    }

    /**
     * Rebuilds a stored note the same way read does for requests, using the note-request and
     * note-receipt kinds. It returns null when the note is missing.
     */
    fun note(identity: AmmunitionIdentity, commandId: String): StoredAmmunitionNote? = synchronized(LOCK){
        database.rawQuery("SELECT created_at,request_cipher,receipt_cipher,state FROM ammunition_notes WHERE context_id=? AND command_id=?",arrayOf(contextKey(identity),commandId)).use{cursor->
            if(!cursor.moveToFirst())return null
            val record=JSONObject(secrets.decryptRecord(cursor.getString(1),aad(identity,commandId,"note-request")))
            check(MobileAmmunitionJson.identity(record.getJSONObject("identity"))==identity)
            val original=MobileAmmunitionNotesJson.restore(identity,commandId,cursor.getLong(0),record.getString("requestBody"))
            val receipt=if(cursor.isNull(2))null else MobileAmmunitionNotesJson.receipt(secrets.decryptRecord(cursor.getString(2),aad(identity,commandId,"note-receipt")),original)
            check(cursor.getString(3)==(receipt?.status?:"UNCONFIRMED"))
            StoredAmmunitionNote(original,receipt)
        }
    }
    /**
     * Stores a note draft, or returns the stored note when the same draft is prepared again. A
     * note is refused while a census or another note is unresolved, or while any request or
     * cancellation in the context is unconfirmed.
     */
    fun prepareNote(original:AmmunitionNoteDraft):StoredAmmunitionNote=synchronized(LOCK){transaction{
        check(MobileAmmunitionNotesJson.restore(original.identity,original.commandId,original.createdAt,original.requestBody)==original)
        val existing=note(original.identity,original.commandId)
        if(existing!=null){check(existing.original==original);return@transaction existing}
        noCensusConflict(original.identity,original.commandId)
        val identity=contextKey(original.identity);noPendingNote(original.identity)
        // One query refuses the note if its command id is already a request or cancellation id, or
        // if any request or cancellation in the context is still UNCONFIRMED.
        database.rawQuery("SELECT command_id FROM ammunition_requests WHERE context_id=? AND (command_id=? OR state='UNCONFIRMED') UNION ALL SELECT command_id FROM ammunition_cancellations WHERE context_id=? AND (command_id=? OR state='UNCONFIRMED') LIMIT 1",arrayOf(identity,original.commandId,identity,original.commandId)).use{if(it.moveToFirst())throw IllegalStateException("보관한 원래 실탄 요청·취소 결과를 먼저 확인해 주세요.")}
        database.execSQL("INSERT INTO ammunition_notes VALUES (?,?,?,?,NULL,'UNCONFIRMED')",arrayOf(identity,original.commandId,original.createdAt,secrets.encryptRecord(JSONObject().put("identity",original.identity.json()).put("requestBody",original.requestBody).toString(),aad(original.identity,original.commandId,"note-request"))))
        requireNotNull(note(original.identity,original.commandId)).also{check(it.original==original&&it.receipt==null)}
    }}
    /**
     * Records a note's receipt once. Unlike request receipts, any stored note receipt, whatever
     * its status, only accepts a repeat with the same status and equal JSON.
     */
    fun noteReceipt(original:AmmunitionNoteDraft,raw:String):StoredAmmunitionNote=synchronized(LOCK){transaction{
        val receipt=MobileAmmunitionNotesJson.receipt(raw,original)
        val stored=requireNotNull(note(original.identity,original.commandId));check(stored.original==original)
        stored.receipt?.let{check(it.status==receipt.status&&MobileAmmunitionJson.sameJson(it.raw,raw)){"이미 확인한 조사 노트 영수증과 다릅니다. 원문을 보존했습니다."};return@transaction stored}
        database.execSQL("UPDATE ammunition_notes SET receipt_cipher=?,state=? WHERE context_id=? AND command_id=?",arrayOf(secrets.encryptRecord(raw,aad(original.identity,original.commandId,"note-receipt")),receipt.status,contextKey(original.identity),original.commandId))
        requireNotNull(note(original.identity,original.commandId)).also{check(it.receipt?.status==receipt.status)}
    }}
    /**
     * Lists notes for all contexts that match the account, found the same way as in
     * recentForAccount. Each context keeps its 50 newest notes plus every UNCONFIRMED one, merged
     * newest first.
     */
    fun notesForAccount(serverOrigin:String,account:MobileAccount):List<StoredAmmunitionNote> =synchronized(LOCK){
        val profile=requireNotNull(account.profile?.principalId)
        val contexts=database.rawQuery("SELECT context_id,command_id,request_cipher FROM ammunition_notes GROUP BY context_id",null).use{cursor->buildList{while(cursor.moveToNext()){
            val key=cursor.getString(0);val commandId=cursor.getString(1)
            val record=JSONObject(secrets.decryptRecord(cursor.getString(2),recordAad(key,commandId,"note-request")))
            val identity=MobileAmmunitionJson.identity(record.getJSONObject("identity"));check(contextKey(identity)==key)
            if(identity.serverOrigin==serverOrigin&&identity.organizationId==account.identity.organizationId&&identity.authorityId==account.identity.authorityId&&identity.deviceId==account.identity.deviceId&&identity.principalId==profile)add(identity)
        }}}
        contexts.flatMap{identity->
            val key=contextKey(identity)
            val ids=database.rawQuery("SELECT command_id FROM ammunition_notes WHERE context_id=? AND (state='UNCONFIRMED' OR command_id IN (SELECT command_id FROM ammunition_notes WHERE context_id=? ORDER BY created_at DESC LIMIT 50)) ORDER BY created_at DESC",arrayOf(key,key)).use{cursor->buildList{while(cursor.moveToNext())add(cursor.getString(0))}}
            ids.map{requireNotNull(note(identity,it))}
        }.sortedByDescending{it.original.createdAt}
    }

    /**
     * Rebuilds a stored census, its optional closure and its receipt. Closure columns must be all
     * NULL or all set, and the closure cipher is decrypted under the closure's own command id.
     */
    fun census(identity:AmmunitionIdentity,commandId:String):StoredAmmunitionCensus?=synchronized(LOCK){database.rawQuery("SELECT created_at,request_cipher,receipt_cipher,state,closure_id,closure_created_at,closure_cipher FROM ammunition_censuses WHERE context_id=? AND command_id=?",arrayOf(contextKey(identity),commandId)).use{cursor->if(!cursor.moveToFirst())return null
        val record=JSONObject(secrets.decryptRecord(cursor.getString(1),aad(identity,commandId,"census-request")));check(MobileAmmunitionJson.identity(record.getJSONObject("identity"))==identity)
        val original=MobileAmmunitionCensusJson.restore(identity,commandId,cursor.getLong(0),record.getString("requestBody"))
        val closure=if(cursor.isNull(4))null.also{check(cursor.isNull(5)&&cursor.isNull(6))}else MobileAmmunitionCensusJson.restoreClosure(original,cursor.getString(4),cursor.getLong(5),secrets.decryptRecord(cursor.getString(6),aad(identity,cursor.getString(4),"census-close")))
        // The receipt is parsed with the closure, if present, so the same raw response is judged
        // against a closed or an open census.
        val receipt=if(cursor.isNull(2))null else MobileAmmunitionCensusJson.receipt(secrets.decryptRecord(cursor.getString(2),aad(identity,commandId,"census-receipt")),original,closure);check(cursor.getString(3)==(receipt?.status?:"UNCONFIRMED"));StoredAmmunitionCensus(original,receipt,closure)}}
    /**
     * Stores a census draft as UNCONFIRMED, or returns the stored one for a repeated draft. A
     * census may only start when no note, census, request or cancellation in the context is
     * unconfirmed and its command id is unused.
     */
    fun prepareCensus(original:AmmunitionCensusDraft):StoredAmmunitionCensus=synchronized(LOCK){transaction{
        check(MobileAmmunitionCensusJson.restore(original.identity,original.commandId,original.createdAt,original.requestBody)==original)
        val existing=census(original.identity,original.commandId);if(existing!=null){check(existing.original==original);return@transaction existing}
        // Does the same check as noPendingNote inline: an UNCONFIRMED note blocks the census.
        val identity=contextKey(original.identity);val note=database.rawQuery("SELECT command_id FROM ammunition_notes WHERE context_id=? AND state='UNCONFIRMED' LIMIT 1",arrayOf(identity)).use{it.moveToFirst()}
        if(note)throw IllegalStateException("보관한 조사 노트의 결과를 먼저 확인해 주세요.")
        noCensusConflict(original.identity,original.commandId)
        // The query refuses the census if its id is already used by a request, cancellation or
        // note, or if any request or cancellation is still UNCONFIRMED.
        database.rawQuery("SELECT command_id FROM ammunition_requests WHERE context_id=? AND (command_id=? OR state='UNCONFIRMED') UNION ALL SELECT command_id FROM ammunition_cancellations WHERE context_id=? AND (command_id=? OR state='UNCONFIRMED') UNION ALL SELECT command_id FROM ammunition_notes WHERE context_id=? AND command_id=? LIMIT 1",arrayOf(identity,original.commandId,identity,original.commandId,identity,original.commandId)).use{if(it.moveToFirst())throw IllegalStateException("보관한 수량·취소·노트 원문을 먼저 확인해 주세요.")}
        database.execSQL("INSERT INTO ammunition_censuses VALUES (?,?,?,?,NULL,'UNCONFIRMED',NULL,NULL,NULL)",arrayOf(identity,original.commandId,original.createdAt,secrets.encryptRecord(JSONObject().put("identity",original.identity.json()).put("requestBody",original.requestBody).toString(),aad(original.identity,original.commandId,"census-request"))))
        requireNotNull(census(original.identity,original.commandId)).also{check(it.original==original&&it.receipt==null)}
    }}
    /**
     * Attaches a closure to a census that has no receipt yet. Repeating the same closure returns
     * the stored record, and a different closure fails the check.
     */
    fun prepareCensusClosure(original:AmmunitionCensusDraft,closure:AmmunitionCensusClosure):StoredAmmunitionCensus=synchronized(LOCK){transaction{
        check(MobileAmmunitionCensusJson.restoreClosure(original,closure.commandId,closure.createdAt,closure.requestBody)==closure)
        val stored=requireNotNull(census(original.identity,original.commandId));check(stored.original==original&&stored.receipt==null)
        stored.closure?.let{check(it==closure);return@transaction stored}
        val identity=contextKey(original.identity)
        // The closure's command id must not appear as any request, cancellation, note or census
        // id, or as another census's closure id, in this context.
        database.rawQuery("SELECT command_id FROM ammunition_requests WHERE context_id=? AND command_id=? UNION ALL SELECT command_id FROM ammunition_cancellations WHERE context_id=? AND command_id=? UNION ALL SELECT command_id FROM ammunition_notes WHERE context_id=? AND command_id=? UNION ALL SELECT command_id FROM ammunition_censuses WHERE context_id=? AND (command_id=? OR closure_id=?) LIMIT 1",arrayOf(identity,closure.commandId,identity,closure.commandId,identity,closure.commandId,identity,closure.commandId,closure.commandId)).use{check(!it.moveToFirst())}
        // The closure fills three columns that the closure trigger then freezes. Its cipher uses
        // the closure command id with the census-close kind, matching census().
        database.execSQL("UPDATE ammunition_censuses SET closure_id=?,closure_created_at=?,closure_cipher=? WHERE context_id=? AND command_id=?",arrayOf(closure.commandId,closure.createdAt,secrets.encryptRecord(closure.requestBody,aad(original.identity,closure.commandId,"census-close")),identity,original.commandId))
        requireNotNull(census(original.identity,original.commandId)).also{check(it.closure==closure)}
    }}
    /**
     * Records a census receipt once, parsed against the stored closure. A repeat must match the
     * stored status and be JSON-equal, otherwise it throws.
     */
    fun censusReceipt(original:AmmunitionCensusDraft,raw:String):StoredAmmunitionCensus=synchronized(LOCK){transaction{
        val stored=requireNotNull(census(original.identity,original.commandId));check(stored.original==original)
        val receipt=MobileAmmunitionCensusJson.receipt(raw,original,stored.closure)
        stored.receipt?.let{check(it.status==receipt.status&&MobileAmmunitionJson.sameJson(it.raw,raw)){"원래 실사 영수증과 다른 응답입니다. 기록을 보존했습니다."};return@transaction stored}
        database.execSQL("UPDATE ammunition_censuses SET receipt_cipher=?,state=? WHERE context_id=? AND command_id=?",arrayOf(secrets.encryptRecord(raw,aad(original.identity,original.commandId,"census-receipt")),receipt.status,contextKey(original.identity),original.commandId))
        requireNotNull(census(original.identity,original.commandId))
    }}
    /**
     * Lists censuses for all contexts that match the account, found as in recentForAccount. Each
     * context keeps its 50 newest censuses plus every UNCONFIRMED one, merged newest first.
     */
    fun censusesForAccount(serverOrigin:String,account:MobileAccount):List<StoredAmmunitionCensus> =synchronized(LOCK){val profile=requireNotNull(account.profile?.principalId)
        val contexts=database.rawQuery("SELECT context_id,command_id,request_cipher FROM ammunition_censuses GROUP BY context_id",null).use{cursor->buildList{while(cursor.moveToNext()){val key=cursor.getString(0);val commandId=cursor.getString(1);val record=JSONObject(secrets.decryptRecord(cursor.getString(2),recordAad(key,commandId,"census-request")));val identity=MobileAmmunitionJson.identity(record.getJSONObject("identity"));check(contextKey(identity)==key);if(identity.serverOrigin==serverOrigin&&identity.organizationId==account.identity.organizationId&&identity.authorityId==account.identity.authorityId&&identity.deviceId==account.identity.deviceId&&identity.principalId==profile)add(identity)}}}
        contexts.flatMap{identity->val key=contextKey(identity);database.rawQuery("SELECT command_id FROM ammunition_censuses WHERE context_id=? AND (state='UNCONFIRMED' OR command_id IN (SELECT command_id FROM ammunition_censuses WHERE context_id=? ORDER BY created_at DESC LIMIT 50)) ORDER BY created_at DESC",arrayOf(key,key)).use{cursor->buildList{while(cursor.moveToNext())add(cursor.getString(0))}}.map{requireNotNull(census(identity,it))}}.sortedByDescending{it.original.createdAt}}

    /**
     * Closes under the shared lock, so the connection isn't closed while another method on this
     * instance is still using it.
     */
    override fun close() { synchronized(LOCK) { database.close() } }
    companion object {
        /**
         * One monitor shared by every instance and by inspectForInstall, so journal access in the
         * process is serialized.
         */
        private val LOCK = Any()
        /**
         * Lowercase hex SHA-256 of the identity's JSON text, always 64 characters. Masking with
         * 0xff turns a byte of -1 into 255, written "ff", and a byte of 10 is written "0a".
         */
        private fun contextKey(identity: AmmunitionIdentity) = MessageDigest.getInstance("SHA-256").digest(identity.json().toString().toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xff) }
        /**
         * NUL separators keep the fields apart. For example, key "ab" with command "c" can't
         * produce the same bytes as key "a" with command "bc".
         */
        private fun recordAad(key: String, commandId: String, kind: String) = "mobile-ammunition.v1\u0000$key\u0000$commandId\u0000$kind".toByteArray(Charsets.UTF_8)
        /**
         * Checks the journal file read-only and reports whether any record still awaits a final
         * result. It returns false when no journal exists, and throws on any inconsistency or if
         * the file changes during the check.
         */
        fun inspectForInstall(context: Context): Boolean = synchronized(LOCK) {
            fun fingerprint(file: File): List<String?> = ammunitionJournalFingerprint(file)
            val root = context.noBackupFilesDir.canonicalFile
            val file = File(root, "mobile-ammunition-v1.db")
            // Besides the database, the check covers its -wal and -journal side files. Without a
            // main file, none of these and no -shm file may exist either.
            val paths = listOf(file, File(root, "${file.name}-wal"), File(root, "${file.name}-journal"))
            check(file.canonicalFile.parentFile == root)
            if (!file.exists()) {
                check(paths.drop(1).none(File::exists) && !File(root, "${file.name}-shm").exists())
                return@synchronized false
            }
            // The fingerprint is taken before opening and compared at the end, so a file changed
            // during the check is reported instead of trusted.
            val before = fingerprint(file)
            val secrets = SecureSecretStore(context.applicationContext)
            var pending = false
            // Opened read-only without localized collators, so the check writes nothing and needs
            // no collation setup. An open failure throws.
            SQLiteDatabase.openDatabase(file.absolutePath, null, SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.NO_LOCALIZED_COLLATORS) { throw IllegalStateException("실탄 기록을 보존하고 복구를 확인해 주세요.") }.use { database ->
                val version = database.version
                // Only versions this class writes are accepted. Version 0 means the schema was
                // never created and fails here.
                check(version in 1..5)
                database.rawQuery("PRAGMA quick_check", null).use { cursor -> check(cursor.moveToFirst() && cursor.getString(0) == "ok" && !cursor.moveToNext()) }
                database.rawQuery("SELECT context_id, command_id, created_at, request_cipher, receipt_cipher, state FROM ammunition_requests", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val key = cursor.getString(0)
                        val commandId = cursor.getString(1)
                        // Every context key must have the shape contextKey produces: 64 lowercase
                        // hex characters.
                        check(Regex("[0-9a-f]{64}").matches(key))
                        val record = JSONObject(secrets.decryptRecord(cursor.getString(3), recordAad(key, commandId, "request")))
                        val identity = MobileAmmunitionJson.identity(record.getJSONObject("identity"))
                        check(contextKey(identity) == key)
                        val original = MobileAmmunitionJson.restore(identity, commandId, cursor.getLong(2), record.getString("requestBody"))
                        val receipt = if (cursor.isNull(4)) null else MobileAmmunitionJson.receipt(secrets.decryptRecord(cursor.getString(4), recordAad(key, commandId, "receipt")), original)
                        val status = receipt?.status ?: "UNCONFIRMED"
                        check(cursor.getString(5) == status)
                        // PENDING counts as unresolved for requests, just as in recent, because
                        // the server has not given a final answer yet.
                        if (status in setOf("UNCONFIRMED", "PENDING")) pending = true
                    }
                }
                // The cancellation table exists only from version 3, so older files skip this
                // pass.
                if (database.version >= 3) {
                    database.rawQuery("SELECT context_id, command_id, operation_id, created_at, request_cipher, receipt_cipher, state FROM ammunition_cancellations", null).use { cursor ->
                        while (cursor.moveToNext()) {
                            val key = cursor.getString(0)
                            val cancelId = cursor.getString(1)
                            val operationId = cursor.getString(2)
                            // Every cancellation must point at an existing request in its context.
                            // That request and its receipt are rebuilt so the cancellation can be
                            // checked against them.
                            val original = database.rawQuery("SELECT created_at, request_cipher, receipt_cipher FROM ammunition_requests WHERE context_id = ? AND command_id = ?", arrayOf(key, operationId)).use { request ->
                                check(request.moveToFirst())
                                val record = JSONObject(secrets.decryptRecord(request.getString(1), recordAad(key, operationId, "request")))
                                val identity = MobileAmmunitionJson.identity(record.getJSONObject("identity"))
                                check(contextKey(identity) == key)
                                val original = MobileAmmunitionJson.restore(identity, operationId, request.getLong(0), record.getString("requestBody"))
                                StoredAmmunitionRequest(original, request.takeIf { request -> !request.isNull(2) }?.let { MobileAmmunitionJson.receipt(secrets.decryptRecord(request.getString(2), recordAad(key, operationId, "receipt")), original) })
                            }
                            MobileAmmunitionCancellationJson.restore(original.original, cancelId, cursor.getLong(3), secrets.decryptRecord(cursor.getString(4), recordAad(key, cancelId, "cancel-request")))
                            val receipt = if (cursor.isNull(5)) null else MobileAmmunitionCancellationJson.settled(secrets.decryptRecord(cursor.getString(5), recordAad(key, cancelId, "cancel-receipt")), original)
                            val status = receipt?.status ?: "UNCONFIRMED"
                            check(cursor.getString(6) == status)
                            // A cancellation without a receipt is unresolved. With one, its status
                            // and raw JSON must equal the request's receipt, just as
                            // cancellationReceipt writes them.
                            if (receipt == null) pending = true else check(original.receipt?.status == receipt.status && MobileAmmunitionJson.sameJson(requireNotNull(original.receipt).raw, receipt.raw))
                        }
                    }
                }
                // Notes exist from version 4, so this pass and the next query apply only from
                // then.
                if(database.version>=4){
                    database.rawQuery("SELECT context_id,command_id,created_at,request_cipher,receipt_cipher,state FROM ammunition_notes",null).use{cursor->while(cursor.moveToNext()){
                        val key=cursor.getString(0);val commandId=cursor.getString(1)
                        val record=JSONObject(secrets.decryptRecord(cursor.getString(3),recordAad(key,commandId,"note-request")))
                        val identity=MobileAmmunitionJson.identity(record.getJSONObject("identity"));check(contextKey(identity)==key)
                        val original=MobileAmmunitionNotesJson.restore(identity,commandId,cursor.getLong(2),record.getString("requestBody"))
                        val receipt=if(cursor.isNull(4))null else MobileAmmunitionNotesJson.receipt(secrets.decryptRecord(cursor.getString(4),recordAad(key,commandId,"note-receipt")),original)
                        val status=receipt?.status?:"UNCONFIRMED";check(cursor.getString(5)==status)
                        if(receipt==null)pending=true
                    }}
                    // No context may reuse one command id across requests, cancellations and
                    // notes. Any group counted more than once fails the check.
                    database.rawQuery("SELECT context_id,command_id,COUNT(*) n FROM (SELECT context_id,command_id FROM ammunition_requests UNION ALL SELECT context_id,command_id FROM ammunition_cancellations UNION ALL SELECT context_id,command_id FROM ammunition_notes) GROUP BY context_id,command_id HAVING n>1 LIMIT 1",null).use{check(!it.moveToFirst())}
                }
                // Censuses exist from version 5. Their closures are rebuilt the same way census()
                // does it.
                if(database.version>=5){
                    database.rawQuery("SELECT context_id,command_id,created_at,request_cipher,receipt_cipher,state,closure_id,closure_created_at,closure_cipher FROM ammunition_censuses",null).use{cursor->while(cursor.moveToNext()){
                        val key=cursor.getString(0);val commandId=cursor.getString(1)
                        val record=JSONObject(secrets.decryptRecord(cursor.getString(3),recordAad(key,commandId,"census-request")))
                        val identity=MobileAmmunitionJson.identity(record.getJSONObject("identity"));check(contextKey(identity)==key)
                        val original=MobileAmmunitionCensusJson.restore(identity,commandId,cursor.getLong(2),record.getString("requestBody"))
                        val closure=if(cursor.isNull(6))null.also{check(cursor.isNull(7)&&cursor.isNull(8))}else MobileAmmunitionCensusJson.restoreClosure(original,cursor.getString(6),cursor.getLong(7),secrets.decryptRecord(cursor.getString(8),recordAad(key,cursor.getString(6),"census-close")))
                        val receipt=if(cursor.isNull(4))null else MobileAmmunitionCensusJson.receipt(secrets.decryptRecord(cursor.getString(4),recordAad(key,commandId,"census-receipt")),original,closure)
                        val status=receipt?.status?:"UNCONFIRMED";check(cursor.getString(5)==status)
                        if(receipt==null)pending=true
                    }}
                    // Closure ids join the uniqueness check as if they were command ids, so a
                    // closure id can't also be a request, cancellation, note, census or other
                    // closure id.
                    database.rawQuery("SELECT context_id,command_id,COUNT(*) n FROM (SELECT context_id,command_id FROM ammunition_requests UNION ALL SELECT context_id,command_id FROM ammunition_cancellations UNION ALL SELECT context_id,command_id FROM ammunition_notes UNION ALL SELECT context_id,command_id FROM ammunition_censuses UNION ALL SELECT context_id,closure_id command_id FROM ammunition_censuses WHERE closure_id IS NOT NULL) GROUP BY context_id,command_id HAVING n>1 LIMIT 1",null).use{check(!it.moveToFirst())}
                }
            }
            // Compares the fingerprint with the one taken before, so only an unchanged file
            // produces a result.
            if (fingerprint(file) != before) throw IllegalStateException("실탄 기록이 변경됐습니다. 원래 결과를 다시 확인해 주세요.")
            pending
        }
    }
}
