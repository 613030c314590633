/*
 * Keeps the local state of an outdoor pilot run in SQLite. The meta table is a key-value store for
 * the server snapshot, counters and flags. The queue table holds location samples waiting for
 * upload, history keeps every sample of each run, and sharing_queue holds sharing on/off records
 * waiting for upload. The expected flow is that begin starts a run, append records fixes while the
 * collecting flag is "true", and accept or acceptSharing delete rows once the server confirms
 * them. Multi-step writes run in transactions and nest inside one another, so a failed require
 * anywhere rolls back the whole outer write.
 */
package com.dorvonor.carrier.pilot

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.location.Location
import android.os.Build
import com.dorvonor.carrier.data.SecureSecretStore
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

/**
 * Database version 2 added sharing_queue, and onUpgrade creates that table for databases made at
 * version 1.
 */
class PilotStore(context: Context) : SQLiteOpenHelper(
  context.applicationContext, "outdoor_pilot_v1.db", null, 2
) {
  /**
   * Holds the device credentials returned by auth, outside the SQLite file.
   */
  private val secrets = SecureSecretStore(context.applicationContext)

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE meta(k TEXT PRIMARY KEY,v TEXT NOT NULL)")
    db.execSQL("CREATE TABLE queue(sequence INTEGER PRIMARY KEY,body TEXT NOT NULL)")
    // The composite key rejects a second row with the same run and sequence, which is why begin
    // uses INSERT OR IGNORE.
    db.execSQL("CREATE TABLE history(run_id TEXT NOT NULL,sequence INTEGER NOT NULL,body TEXT NOT NULL,PRIMARY KEY(run_id,sequence))")
    db.execSQL("CREATE TABLE sharing_queue(sequence INTEGER PRIMARY KEY,body TEXT NOT NULL)")
  }

  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    // IF NOT EXISTS lets this step run without error even when the table is already present.
    if (oldVersion < 2) db.execSQL(
      "CREATE TABLE IF NOT EXISTS sharing_queue(sequence INTEGER PRIMARY KEY,body TEXT NOT NULL)"
    )
  }

  fun sharingPending(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM sharing_queue", null).use {
    it.moveToFirst()
    it.getInt(0)
  }

  /**
   * Returns at most the 50 oldest records as one upload batch; acceptSharing later removes the
   * ones the server confirms.
   */
  fun sharingQueue(): List<JSONObject> = readableDatabase.rawQuery(
    "SELECT body FROM sharing_queue ORDER BY sequence LIMIT 50", null
  ).use { cursor -> buildList { while (cursor.moveToNext()) add(JSONObject(cursor.getString(0))) } }

  fun share(enabled: Boolean, sample: JSONObject? = null) = writableDatabase.run {
    beginTransaction()
    try {
      // The 10,000 cap applies only when a fix is attached, so sharing can always be switched off;
      // if the cap is hit, the exception skips setTransactionSuccessful and nothing is written.
      require(sample == null || sharingPending() < 10_000) {
        "수동 공유 미전송 기록이 많습니다. 네트워크 연결을 확인해 주세요."
      }
      // The counter lives in meta, so deleting confirmed rows does not reuse their numbers; for
      // example, a stored "41" gives 42, and a missing value gives 1.
      val sequence = (get("sharing_sequence")?.toLongOrNull() ?: 0L) + 1L
      val record = JSONObject().put("sequence", sequence).put("at", System.currentTimeMillis()).put("enabled", enabled)
        .put("fix", sample ?: JSONObject.NULL)
      execSQL("INSERT INTO sharing_queue VALUES (?,?)", arrayOf(sequence, record.toString()))
      put("sharing_sequence", sequence.toString())
      put("sharing_enabled", enabled.toString())
      // The last shared fix changes only when a sample is given, so turning sharing off keeps the
      // previous fix.
      sample?.let { put("sharing_fix", it.toString()) }
      setTransactionSuccessful()
    } finally {
      endTransaction()
    }
  }

  fun acceptSharing(response: JSONObject, batch: List<JSONObject>) {
    val sent = batch.map { it.getLong("sequence") }.toSet()
    val acceptedNode = response.getJSONArray("accepted_sequences")
    writableDatabase.run {
      beginTransaction()
      try {
        for (index in 0 until acceptedNode.length()) {
          val sequence = acceptedNode.getLong(index)
          // A sequence that was not in the sent batch throws, which rolls back every delete
          // already made in this call.
          require(sequence in sent)
          execSQL("DELETE FROM sharing_queue WHERE sequence=?", arrayOf(sequence))
        }
        val presence = response.optJSONObject("presence")
        if (presence != null) {
          val current = get("sharing_receipt")?.let(::JSONObject)
          // An equal sequence replaces the stored receipt, and an older one is ignored; for
          // example, with 7 stored, a presence of 6 is dropped.
          if (current == null || presence.getLong("sequence") >= current.getLong("sequence")) {
            put("sharing_receipt", presence.toString())
          }
        }
        setTransactionSuccessful()
      } finally {
        endTransaction()
      }
    }
  }

  fun get(key: String): String? = readableDatabase.rawQuery(
    "SELECT v FROM meta WHERE k=?", arrayOf(key)
  ).use { if (it.moveToFirst()) it.getString(0) else null }

  fun put(key: String, value: String) {
    // This upsert replaces the value of an existing key instead of failing on the primary key.
    writableDatabase.execSQL(
      "INSERT INTO meta VALUES (?,?) ON CONFLICT(k) DO UPDATE SET v=excluded.v", arrayOf(key, value)
    )
  }

  fun remove(key: String) = writableDatabase.execSQL("DELETE FROM meta WHERE k=?", arrayOf(key))
  fun snapshot(): JSONObject? = get("snapshot")?.let(::JSONObject)
  fun run(): JSONObject? = snapshot()?.optJSONObject("run")
  /**
   * A missing or non-numeric value counts as 0, so the first appended sample would get sequence 1.
   */
  fun lastSequence(): Long = get("last_sequence")?.toLongOrNull() ?: 0L
  fun pendingCount(): Int = readableDatabase.rawQuery("SELECT COUNT(*) FROM queue", null).use {
    it.moveToFirst()
    it.getInt(0)
  }

  fun queued(): List<JSONObject> = readableDatabase.rawQuery(
    "SELECT body FROM queue ORDER BY sequence LIMIT 50", null
  ).use { cursor -> buildList { while (cursor.moveToNext()) add(JSONObject(cursor.getString(0))) } }

  fun historyCount(): Int {
    // With no snapshot or no run object, there is nothing to count.
    val runId = run()?.optString("id") ?: return 0
    return readableDatabase.rawQuery("SELECT COUNT(*) FROM history WHERE run_id=?", arrayOf(runId)).use {
      if (it.moveToFirst()) it.getInt(0) else 0
    }
  }

  fun fullHistory(): List<JSONObject> {
    val runId = run()?.optString("id") ?: return emptyList()
    return readableDatabase.rawQuery(
      "SELECT body FROM history WHERE run_id=? ORDER BY sequence", arrayOf(runId)
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(JSONObject(cursor.getString(0))) } }
  }

  fun history(): List<JSONObject> {
    val runId = run()?.optString("id") ?: return emptyList()
    // This takes the newest 1000 rows in descending order and reverses them, so the result
    // ascends; with 1500 rows it returns sequences 501 to 1500.
    return readableDatabase.rawQuery(
      "SELECT body FROM history WHERE run_id=? ORDER BY sequence DESC LIMIT 1000",
      arrayOf(runId)
    ).use { cursor -> buildList { while (cursor.moveToNext()) add(JSONObject(cursor.getString(0))) } }.reversed()
  }

  /**
   * Reuses the stored credentials if present; otherwise it creates a UUID-based device id and a
   * 64-character hex token from 32 random bytes, then persists them. Masking with 255 keeps
   * negative bytes at two hex digits.
   */
  fun auth(): JSONObject = secrets.get("outdoor_pilot_auth_v1", true)?.let(::JSONObject)
    ?: ByteArray(32).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it.toInt() and 255) }
      .let { token ->
        JSONObject().put("device_id", "pilot-${UUID.randomUUID()}").put("device_token", token).also {
          secrets.put("outdoor_pilot_auth_v1", it.toString(), true)
        }
      }

  fun saveSnapshot(response: JSONObject) = writableDatabase.run {
    beginTransaction()
    try {
      saveSnapshotInTransaction(response)
      // Malformed pending JSON is treated as absent rather than failing the save.
      val pending = get("pending_verify")?.let { runCatching { JSONObject(it) }.getOrNull() }
      // This runs even when saveSnapshotInTransaction kept the older snapshot, so it checks
      // against whatever snapshot is now stored.
      snapshot()?.let { accepted ->
        pilotRecoveredVerification(accepted, pending)?.let { recovered ->
          put("qr_success_notice", recovered.toString())
          remove("pending_verify")
          remove("challenge")
        }
      }
      setTransactionSuccessful()
    } finally {
      endTransaction()
    }
  }

  private fun saveSnapshotInTransaction(response: JSONObject) {
    // getString and getBoolean throw when the field is missing, so a response without these fields
    // is rejected outright.
    require(response.getString("schema_version") == "outdoor.pilot.v1" && response.getBoolean("test_inventory"))
    val current = run()
    val incoming = response.optJSONObject("run")
    // A response for another run is accepted only if no run is stored or the stored run is
    // COMPLETE.
    require(
      current == null || current.optString("status") == "COMPLETE" || incoming?.getString("id") == current.getString(
        "id"
      )
    ) { "원래 운행과 응답이 다릅니다." }
    // For the same run, an older response must not overwrite a newer stored snapshot.
    if (current != null && incoming != null && incoming.optString("id") == current.optString("id")) {
      // A stale response is skipped silently, and the caller still commits; for example, a stored
      // next_visit of 3 and an incoming 2 keep the stored snapshot.
      val currentSnapshot = snapshot()!!
      if (
        incoming.optInt("next_visit") < current.optInt("next_visit") ||
        response.optInt("last_sequence") < currentSnapshot.optInt("last_sequence") ||
        (current.optString("status") == "COMPLETE" && incoming.optString("status") != "COMPLETE")
      ) return
    }
    put("snapshot", response.toString())
    put("synced_at", System.currentTimeMillis().toString())
  }

  /**
   * Starting a run is refused while earlier samples are still unsent, so they are not lost.
   */
  fun begin(response: JSONObject, pending: JSONObject) {
    val run = response.getJSONObject("run")
    require(run.getString("id") == pending.getString("run_id"))
    writableDatabase.run {
      beginTransaction()
      try {
        require(pendingCount() == 0) { "이전 운행의 미전송 위치를 보존하고 있습니다." }
        saveSnapshot(response)
        // An active share is closed with an "off" record queued in the same transaction.
        if (get("sharing_enabled") == "true") share(false, null)
        // The start fix takes sequence 1, so append continues from 2. collecting stays "false", so
        // append ignores fixes until it is set to "true" elsewhere.
        put("last_sequence", "1")
        put("last_captured_at", pending.getJSONObject("start_fix").getLong("captured_at").toString())
        put("collecting", "false")
        // OR IGNORE makes a repeated begin for the same run succeed without duplicating the start
        // fix.
        execSQL(
          "INSERT OR IGNORE INTO history VALUES (?,?,?)",
          arrayOf(run.getString("id"), 1, pending.getJSONObject("start_fix").toString())
        )
        remove("pending_start")
        remove("finish_command")
        remove("challenge")
        remove("pending_verify")
        setTransactionSuccessful()
      } finally {
        endTransaction()
      }
    }
  }

  fun append(sample: JSONObject): Boolean = writableDatabase.run {
    var inserted = false
    beginTransaction()
    try {
      // Without collecting set to "true" and a stored run, the call changes nothing and returns
      // false.
      if (get("collecting") == "true") run()?.let { run ->
        val capturedAt = sample.getLong("captured_at")
        val previous = get("last_captured_at")?.toLongOrNull() ?: 0L
        // Timestamps must strictly increase; a sample at 1000 after a stored 1000 is dropped.
        if (capturedAt > previous) {
          val sequence = lastSequence() + 1
          // Past the limit, the exception rolls back the transaction and nothing is queued.
          require(sequence <= 8640L) { "시험 기록 한도에 도달했습니다. 추적을 종료해 주세요." }
          // The caller's sample object is changed to carry its assigned sequence.
          sample.put("sequence", sequence)
          execSQL("INSERT INTO queue VALUES (?,?)", arrayOf(sequence, sample.toString()))
          execSQL("INSERT INTO history VALUES (?,?,?)", arrayOf(run.getString("id"), sequence, sample.toString()))
          put("last_sequence", sequence.toString())
          put("last_captured_at", capturedAt.toString())
          setTransactionSuccessful()
          inserted = true
        }
      }
    } finally {
      endTransaction()
    }
    inserted
  }

  /**
   * Every acknowledged sequence is checked against the sent batch before any write. The snapshot
   * save and the queue deletes then commit together or not at all.
   */
  fun accept(response: JSONObject, batch: List<JSONObject>) {
    val sent = batch.map { it.getLong("sequence") }.toSet()
    val acceptedNode = response.getJSONArray("accepted_sequences")
    val accepted = (0 until acceptedNode.length()).map(acceptedNode::getLong).toSet()
    require(accepted.all(sent::contains)) { "요청하지 않은 위치의 수신 확인입니다." }
    writableDatabase.run {
      beginTransaction()
      try {
        saveSnapshot(response)
        accepted.forEach { execSQL("DELETE FROM queue WHERE sequence=?", arrayOf(it)) }
        setTransactionSuccessful()
      } finally {
        endTransaction()
      }
    }
  }
}

// A fix without accuracy is reported with a 10 km accuracy.
internal fun Location.pilotJson(sequence: Long = 1) = JSONObject()
    .put("sequence", sequence).put("captured_at", time)
    .put("latitude", latitude).put("longitude", longitude)
    .put("accuracy_m", if (hasAccuracy()) accuracy.toDouble() else 10_000.0)
    .put("is_mock", if (Build.VERSION.SDK_INT >= 31) isMock else @Suppress("DEPRECATION") isFromMockProvider)
