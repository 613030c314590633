/*
 * Keeps an append-only custody event journal and a separately replaceable lookup cache in a string
 * key-value store reached through the read and write functions, layered over v1 records decoded by
 * decodeLegacy. A journal record is a manifest that lists content-addressed pages plus a short
 * unpaged tail, and every stored value is a JSON envelope carrying the SHA-256 of its body. Each
 * write goes to the staged key first and then to the active key, and every read path demands that
 * the two match. An interrupted write therefore blocks snapshot, append and replaceCache until
 * recover() promotes the staged copy. Verified pages are memoized in a small LRU so repeated reads
 * skip re-hashing and re-parsing.
 */
package com.dorvonor.carrier.data

import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.security.MessageDigest
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** Crash-recoverable store for a paged custody journal and a replaceable lookup cache. */
class MobileCustodyRecordStore(
    private val read: (String) -> String?,
    private val write: (String, String) -> Unit,
    private val decodeLegacy: (String) -> List<String>?,
    private val limits: Limits = Limits(),
    private val validate: (List<String>) -> Unit,
) {
    data class Snapshot(val events: List<String>, val cache: List<String>)
    /**
     * legacyHash binds the manifest to the exact v1 active record it was built from; pages hold
     * sealed events in order, and tail holds up to PAGE_EVENTS events stored inline in the
     * manifest.
     */
    private data class Journal(val revision: Long, val legacyHash: String, val pages: List<Page>, val tail: List<String>)
    private data class Page(val key: String, val hash: String, val count: Int)
    private data class Cache(val revision: Long, val events: List<String>)
    /**
     * Memo entry for a checked page; raw is kept so a hit can be matched against the stored text,
     * and utf16Bytes is the memory estimate charged against pageMemoUtf16Bytes.
     */
    private data class VerifiedPage(val raw: String, val hash: String, val byteCount: Int, val entries: List<String>, val utf16Bytes: Long)

    /** Hard limits reject any write; non-terminal appends must also stay within the soft limits. */
    data class Limits(
        val hardEvents: Int = 100_000,
        val softEvents: Int = 98_000,
        val hardPages: Int = 2_000,
        val softPages: Int = 1_900,
        val hardArchiveBytes: Long = 64L * 1_048_576L,
        val softArchiveBytes: Long = 48L * 1_048_576L,
        val hardManifestBytes: Int = 8 * 1_048_576,
        val softManifestBytes: Int = 7 * 1_048_576,
        val terminalPageBytes: Int = 8 * 1_048_576,
        val pageMemoMaxPages: Int = 2,
        val pageMemoUtf16Bytes: Long = 8L * 1_048_576L,
    ) {
        /**
         * Each soft limit must lie between 1 and its hard limit, the manifest and terminal page
         * limits are capped at 8 MiB, and the memo may hold only one or two pages.
         */
        init {
            require(1 <= softEvents && softEvents <= hardEvents && 1 <= softPages && softPages <= hardPages)
            require(1L <= softArchiveBytes && softArchiveBytes <= hardArchiveBytes && 1 <= softManifestBytes && softManifestBytes <= hardManifestBytes)
            require(hardManifestBytes <= 8 * 1_048_576 && 1 <= terminalPageBytes && terminalPageBytes <= 8 * 1_048_576)
            require(1 <= pageMemoMaxPages && pageMemoMaxPages < 3 && 0L <= pageMemoUtf16Bytes && pageMemoUtf16Bytes <= 8L * 1_048_576L)
        }
    }

    companion object {
        const val ACTIVE = "mobile_custody_v2_active"
        const val STAGED = "mobile_custody_v2_staged"
        const val CACHE_ACTIVE = "mobile_custody_v2_cache_active"
        const val CACHE_STAGED = "mobile_custody_v2_cache_staged"
        /**
         * append seals the tail into a page once adding a batch would take it past 128 events or
         * 512 KiB of encoded JSON.
         */
        private const val PAGE_EVENTS = 128
        private const val PAGE_BYTES = 512 * 1024
        private const val LEGACY_PAGE_BYTES = 8 * 1_048_576
        private const val CACHE_BYTES = 6 * 1_048_576
        private const val TERMINAL_EVENT_BYTES = 4_198_400
        /**
         * Manifest bytes reserved per future page reference (512 in all) when admit checks
         * headroom for pages not yet written.
         */
        private const val MANIFEST_REFERENCE_RESERVE = 64L * 8L
        private const val INTERRUPTED = "중단된 원문 저장이 있습니다. ‘저장 복구’를 먼저 눌러 주세요."
    }

    /**
     * Running total of utf16Bytes over verifiedPages; every insert and removal below must adjust
     * it to keep the memo budget accurate.
     */
    private var verifiedPageUtf16Bytes = 0L

    // Access-ordered, so the first entry is always the least recently used page.
    private val verifiedPages = LinkedHashMap<String, VerifiedPage>(4, 0.75f, true)

    /**
     * Reads without writing. With no v2 manifest it returns the legacy events alone and requires
     * that no cache exists. Otherwise both manifest keys and both cache keys must match pairwise,
     * and every page is re-verified and validated together with the cache.
     */
    fun snapshot(): Snapshot {
        val active = read(ACTIVE)
        val staged = read(STAGED)
        val legacy = legacy()
        if (active == null && staged == null) {
            check(read(CACHE_ACTIVE) == null && read(CACHE_STAGED) == null) {
                "원문 인덱스가 없습니다. 기존 자료를 보존해 주세요."
            }
            return Snapshot(legacy.second, emptyList())
        }
        check(active == staged) { INTERRUPTED }
        val journal = decodeJournal(requireNotNull(active), legacy.first)
        val cacheRaw = read(CACHE_ACTIVE)
        check(cacheRaw == read(CACHE_STAGED)) { INTERRUPTED }
        val cache = cacheRaw?.let(::decodeCache)?.events.orEmpty()
        val canonical = events(journal)
        validate(canonical + cache)
        return Snapshot(canonical, cache)
    }

    /**
     * Accepts 1 to 8 events, checked against the current snapshot before anything is planned.
     */
    fun append(batch: List<String>) {
        require(batch.isNotEmpty() && batch.size <= 8)
        val current = snapshot()
        validate(current.events + batch + current.cache)
        // A batch is either entirely terminal (RECEIPT or REJECTION) or contains no terminal
        // event.
        val terminal = batch.all(::isTerminal)
        require(terminal || batch.none(::isTerminal))
        if (terminal) {
            require(batch.size == 1)
            // Re-appending a terminal event that MobileCustodyJson.equivalent matches to a stored
            // one returns without writing, so a retry after a partial write does not add a
            // duplicate.
            if (current.events.any { MobileCustodyJson.equivalent(JSONObject(it), JSONObject(batch.single())) }) return
            // A terminal event is accepted only for a reviewId whose CONFIRM_REQUEST is still
            // pending.
            require(reviewId(batch.single()) in pendingReviews(current.events)) {
                "원래 미결 확정 요청이 없는 종료 기록입니다."
            }
        }
        val legacy = legacy()
        val activeRaw = read(ACTIVE)
        val pages = mutableListOf<Page>()
        val planned = linkedMapOf<String, String>()
        // With no manifest yet, the legacy events become the first planned page, the same page
        // initialize() will seal, so the limits are checked against the real starting layout.
        val journal = activeRaw?.let { decodeJournal(it, legacy.first) } ?: Journal(
            0L, legacy.first, if (legacy.second.isEmpty()) emptyList() else listOf(appendPlanPage(planned, legacy.second)), emptyList(),
        )
        pages += journal.pages
        var tail = journal.tail
        // The tail is sealed before a terminal event, so append never leaves a terminal event in
        // the tail. It is also sealed when the batch would overflow it: a 125-event tail plus a
        // 4-event batch makes 129 and is flushed first.
        if (tail.isNotEmpty() && (terminal || tail.size + batch.size > PAGE_EVENTS || bytes(encodeArray(tail + batch)) > PAGE_BYTES)) {
            pages += appendPlanPage(planned, tail)
            tail = emptyList()
        }
        if (terminal) pages += appendPlanPage(planned, batch, terminal = true)
        else tail += batch
        val next = journal.copy(revision = journal.revision + 1L, pages = pages, tail = tail)
        val nextEvents = current.events + batch
        // Limits are checked before any write, so a rejected append leaves the store untouched.
        admit(next, nextEvents, planned, terminal)
        // initialize() may create the revision-0 manifest; if a manifest already existed, it must
        // not have changed since it was read above.
        initialize()
        val initialActive = requireNotNull(read(ACTIVE))
        check(activeRaw == null || initialActive == activeRaw)
        // Pages are written before the manifest that names them because encodeJournal reads them
        // back through events(). An existing page under the same key must hold identical text.
        planned.forEach { (key, raw) -> read(key)?.let { check(it == raw) } ?: persist(key, raw) }
        val nextRaw = encodeJournal(next)
        // Detects another writer between planning and persisting. Staged is written before active,
        // so a crash between the two leaves a mismatch that recover() can promote.
        check(read(ACTIVE) == initialActive && read(STAGED) == initialActive)
        persist(STAGED, nextRaw)
        persist(ACTIVE, nextRaw)
    }

    /**
     * Builds the page text but only records it in planned; nothing is written until append has
     * passed admit.
     */
    private fun appendPlanPage(planned: LinkedHashMap<String, String>, batch: List<String>, terminal: Boolean = false): Page =
        pageRaw(batch, terminal).let { raw -> describePage(raw, batch.size).also { planned[it.key] = raw } }

    /**
     * The new cache revision is the active cache's revision plus one, or 1 when there is no cache.
     * The encoded record is decoded once more so an invalid cache fails before any write.
     */
    fun replaceCache(replacement: List<String>) {
        val current = snapshot()
        validate(current.events + replacement)
        val activeRaw = read(CACHE_ACTIVE)
        val next = Cache((activeRaw?.let(::decodeCache)?.revision ?: 0L) + 1L, replacement)
        val nextRaw = envelope(
            JSONObject().put("version", 2).put("revision", next.revision).put("events", JSONArray(replacement)).toString(),
        )
        require(bytes(nextRaw) <= CACHE_BYTES) { "조회 정보가 너무 큽니다. 기존 확정 기록은 보존했습니다." }
        decodeCache(nextRaw)
        initialize()
        check(read(CACHE_ACTIVE) == activeRaw && read(CACHE_STAGED) == activeRaw)
        persist(CACHE_STAGED, nextRaw)
        persist(CACHE_ACTIVE, nextRaw)
    }

    /**
     * Finishes an interrupted journal write, then an interrupted cache write, promoting each
     * staged value only after checking that it is a valid single step beyond the active one.
     */
    fun recover() {
        val legacy = legacy()
        val active = read(ACTIVE)
        val staged = read(STAGED)
        // A staged manifest is promoted only if its events extend the active ones by 1 to 8 with
        // the revision one higher. With no active manifest, it must be the revision-0 image of the
        // legacy events that initialize() writes.
        if (staged != null && active != staged) {
            val next = decodeJournal(staged, legacy.first)
            val nextEvents = events(next)
            val current = active?.let { decodeJournal(it, legacy.first) }
            val currentEvents = current?.let(::events) ?: legacy.second
            require(nextEvents.take(currentEvents.size) == currentEvents)
            if (current != null) {
                val added = nextEvents.size - currentEvents.size
                require(next.revision == current.revision + 1L && added in 1..8)
            } else require(next.revision == 0L && nextEvents == legacy.second)
            validate(nextEvents)
            check(read(ACTIVE) == active && read(STAGED) == staged)
            persist(ACTIVE, staged)
        } else check(active == staged) { INTERRUPTED }
        val recoveredEvents = read(ACTIVE)?.let { events(decodeJournal(it, legacy.first)) } ?: legacy.second
        val activeCache = read(CACHE_ACTIVE)
        val stagedCache = read(CACHE_STAGED)
        // A staged cache equal to active needs nothing, and an active cache without a staged one
        // is rejected.
        if (stagedCache == null || activeCache == stagedCache) {
            check(activeCache == stagedCache) { INTERRUPTED }
        } else {
            val previous = activeCache?.let(::decodeCache)
            val nextCache = decodeCache(stagedCache)
            // The staged cache must be exactly one revision ahead, counting a missing active cache
            // as revision 0.
            require(nextCache.revision == (previous?.revision ?: 0L) + 1L)
            val oldCache = previous?.events.orEmpty()
            validate(recoveredEvents + oldCache)
            // The recovered events must validate with the old cache and, separately, with the staged
            // one before promotion.
            validate(recoveredEvents + nextCache.events)
            check(read(CACHE_ACTIVE) == activeCache && read(CACHE_STAGED) == stagedCache)
            persist(CACHE_ACTIVE, stagedCache)
        }
        // A final full read confirms that the promoted state is consistent.
        snapshot()
    }

    /**
     * Creates the revision-0 manifest, sealing the legacy events as its first page if there are
     * any. It does nothing when a manifest already exists.
     */
    private fun initialize() {
        if (read(ACTIVE) != null) return
        check(read(STAGED) == null) { INTERRUPTED }
        val legacy = legacy()
        val first = legacy.second.takeIf(List<String>::isNotEmpty)?.let(::seal)
        val raw = encodeJournal(Journal(0L, legacy.first, listOfNotNull(first), emptyList()))
        persist(STAGED, raw)
        persist(ACTIVE, raw)
    }

    /**
     * Returns the SHA-256 of the v1 active record, or "none" when it is absent, with its decoded
     * events. The staged v1 record is decoded but the result discarded, and the two v1 keys must
     * be equal.
     */
    private fun legacy(): Pair<String, List<String>> {
        val active = read("mobile_custody_v1_active")
        val staged = read("mobile_custody_v1_staged")
        val events = active?.let(decodeLegacy) ?: emptyList()
        staged?.let(decodeLegacy)
        check(active == staged) { INTERRUPTED }
        return (active?.let(::digest) ?: "none") to events
    }

    /**
     * Writes the page only if its content-addressed key is empty; otherwise the stored text must
     * be identical.
     */
    private fun seal(values: List<String>): Page {
        val raw = pageRaw(values)
        val page = describePage(raw, values.size)
        read(page.key)?.let { check(it == raw) { "원문 페이지가 바뀌었습니다. 저장을 중단했습니다." } } ?: persist(page.key, raw)
        return page
    }

    /**
     * Builds a page envelope. A terminal event goes alone into its page as base64 of its UTF-8
     * bytes, marked by eventEncoding, which verifiedPage reverses with strict decoding.
     */
    private fun pageRaw(
        values: List<String>,
        terminal: Boolean = false,
    ): String {
        val pageJson = JSONObject().put("version", 2)
        if (terminal) {
            require(values.size == 1 && isTerminal(values.single()))
            require(bytes(values.single()) <= TERMINAL_EVENT_BYTES) {
                "확정 응답의 보관 형식 한도입니다. 원래 요청과 서버 영수증을 보존해 주세요."
            }
            pageJson.put("eventEncoding", "base64-utf8")
            val encoded = values.map { Base64.getEncoder().encodeToString(it.toByteArray(Charsets.UTF_8)) }
            pageJson.put("events", JSONArray(encoded))
        } else pageJson.put("events", JSONArray(values))
        return envelope(
            pageJson.toString(),
        ).also { require(bytes(it) <= if (terminal) limits.terminalPageBytes else LEGACY_PAGE_BYTES) }
    }

    /**
     * Key and hash both come from the SHA-256 of the whole envelope, which decodeJournal checks
     * against the key.
     */
    private fun describePage(raw: String, count: Int) = Page("mobile_custody_v2_page_${digest(raw)}", digest(raw), count)

    private fun admit(next: Journal, allEvents: List<String>, planned: Map<String, String>, terminal: Boolean) {
        require(next.pages.map(Page::key).distinct().size == next.pages.size)
        // Archive size counts planned pages from their in-memory text and stored pages from
        // storage, plus the tail measured as if sealed into a page.
        val archive = next.pages.sumOf { page ->
            (planned[page.key]?.also { require(digest(it) == page.hash) }?.let(::bytes)
                ?: verifiedPage(page, requireNotNull(read(page.key))).byteCount).toLong()
        } + if (next.tail.isEmpty()) 0L else bytes(pageRaw(next.tail)).toLong()
        val manifest = bytes(manifestRaw(next))
        require(
            allEvents.size <= limits.hardEvents && next.pages.size <= limits.hardPages &&
                archive <= limits.hardArchiveBytes && manifest <= limits.hardManifestBytes,
        ) { "확정 기록 보관 한도입니다. 원본을 지우지 말고 관리자에게 이관을 요청해 주세요." }
        if (!terminal) {
            val reviews = pendingReviews(allEvents).size
            // Headroom for later: each pending review may still need one terminal event and page,
            // and a non-empty tail will need one page when sealed.
            val additionalPages = reviews + if (next.tail.isEmpty()) 0 else 1
            // Long.MAX_VALUE gives the widest revision text, and 512 bytes are reserved per future
            // page reference, so a bound checked now still holds later.
            val nextManifest = bytes(manifestRaw(next.copy(revision = Long.MAX_VALUE, tail = emptyList()))) + MANIFEST_REFERENCE_RESERVE * additionalPages
            require(
                allEvents.size <= limits.softEvents && next.pages.size <= limits.softPages &&
                    archive <= limits.softArchiveBytes && manifest <= limits.softManifestBytes &&
                    allEvents.size + reviews <= limits.hardEvents && next.pages.size + additionalPages <= limits.hardPages &&
                    archive + reviews.toLong() * limits.terminalPageBytes <= limits.hardArchiveBytes &&
                    nextManifest <= limits.hardManifestBytes,
            ) { "새 작업을 보관할 여유가 부족합니다. 미결 확정 결과를 먼저 확인하고 보관 자료 이관을 요청해 주세요. 원래 요청과 영수증은 보존했습니다." }
        }
    }

    private fun isTerminal(raw: String) = (JSONObject(raw).getString("kind") in setOf("RECEIPT", "REJECTION"))
    private fun reviewId(raw: String) = JSONObject(raw).getJSONObject("value").getString("reviewId")

    /**
     * Replays the events in order: a CONFIRM_REQUEST opens its reviewId and a RECEIPT or REJECTION
     * closes it, so request r1, request r2, receipt r1 leaves {r2}.
     */
    private fun pendingReviews(events: List<String>): Set<String> {
        val warning = linkedSetOf<String>()
        events.forEach { raw ->
            when (JSONObject(raw).getString("kind")) {
                "CONFIRM_REQUEST" -> warning += reviewId(raw)
                "REJECTION", "RECEIPT" -> warning -= reviewId(raw)
            }
        }
        return warning
    }

    /**
     * Concatenates every page's verified events in manifest order, then the tail, enforcing the
     * archive and event limits as it goes and validating the result.
     */
    private fun events(journal: Journal): List<String> {
        val result = ArrayList<String>()
        var archive = 0L
        journal.pages.forEach { page ->
            val verified = verifiedPage(
                page, requireNotNull(read(page.key)) { "보관 원문 페이지가 없습니다. 자료를 지우지 마세요." },
            )
            archive += verified.byteCount
            require(archive <= limits.hardArchiveBytes) { "보관 자료가 큽니다. 관리자에게 보관 자료 이관을 요청해 주세요." }
            result.addAll(verified.entries)
        }
        // Counts the tail as if sealed into a page, matching how admit measures the archive.
        require((if (journal.tail.isEmpty()) archive else archive + bytes(pageRaw(journal.tail))) <= limits.hardArchiveBytes)
        result.addAll(journal.tail)
        require(result.size <= limits.hardEvents) { "확정 기록 보관 한도입니다. 원문을 지우지 말고 이관해 주세요." }
        validate(result)
        return result
    }

    /**
     * Returns a page's events after checking its size, hash, format and count, serving from the
     * memo when the stored text and hash are unchanged.
     */
    private fun verifiedPage(page: Page, raw: String): VerifiedPage {
        verifiedPages[page.key]?.takeIf { it.hash == page.hash && it.raw == raw }?.let {
            require(it.entries.size == page.count)
            return it
        }
        // A key whose hash or text no longer matches drops its stale memo entry, and the byte
        // total is reduced to match.
        verifiedPages.remove(page.key)?.let { verifiedPageUtf16Bytes -= it.utf16Bytes }
        val byteCount = bytes(raw)
        require(byteCount <= LEGACY_PAGE_BYTES && digest(raw) == page.hash)
        val pageJson = open(raw, LEGACY_PAGE_BYTES)
        require(pageJson.getInt("version") == 2)
        val rawValues = strings(pageJson.getJSONArray("events"), 1_000)
        val encoding = pageJson.optString("eventEncoding", "")
        val values = when (encoding) {
            "" -> rawValues
            "base64-utf8" -> {
                require(rawValues.size == 1 && byteCount <= limits.terminalPageBytes)
                // Each decoded event is capped in size, must be valid UTF-8 under REPORT actions,
                // and must itself be terminal.
                rawValues.map { Base64.getDecoder().decode(it).also { decoded -> require(decoded.size <= TERMINAL_EVENT_BYTES) } }
                    .map {
                        Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(it)).toString()
                    }
                    .also { require(it.all(::isTerminal)) }
            }
            else -> error("지원하지 않는 원문 페이지 형식입니다.")
        }
        require(values.size == page.count)
        // Rough in-memory cost at two bytes per char: a 1,000-char page with 900 chars of events
        // counts as 3,800.
        val utf16Bytes = (raw.length.toLong() + values.sumOf { it.length.toLong() }) * 2L
        val verified = VerifiedPage(raw, page.hash, byteCount, values.toList(), utf16Bytes)
        // A page larger than the whole memo budget is returned without being memoized.
        if (utf16Bytes <= limits.pageMemoUtf16Bytes) {
            // Evicts least recently used pages until there is room. With pageMemoMaxPages 2 and
            // two pages cached, one is evicted, so the size stays at most 2.
            while (
                verifiedPages.isNotEmpty() &&
                (verifiedPages.size >= limits.pageMemoMaxPages || verifiedPageUtf16Bytes + utf16Bytes > limits.pageMemoUtf16Bytes)
            ) {
                val evicted = verifiedPages.entries.iterator().next()
                verifiedPageUtf16Bytes -= evicted.value.utf16Bytes
                verifiedPages.remove(evicted.key)
            }
            verifiedPages[page.key] = verified
            verifiedPageUtf16Bytes += utf16Bytes
        }
        return verified
    }

    /**
     * Calls events() so every referenced page is re-read and validated; the pages must therefore
     * be stored before this runs.
     */
    private fun encodeJournal(journal: Journal): String {
        require(journal.pages.size <= limits.hardPages && journal.pages.map(Page::key).distinct().size == journal.pages.size && journal.tail.size <= PAGE_EVENTS && journal.revision >= 0L)
        return manifestRaw(journal).also {
            require(bytes(it) <= limits.hardManifestBytes) { "원문 인덱스 보관 한도입니다. 원문을 유지해 주세요." }
            events(journal)
        }
    }

    private fun manifestRaw(journal: Journal): String {
        val pages = JSONArray()
        journal.pages.forEach { page ->
            pages.put(JSONObject().put("key", page.key).put("hash", page.hash).put("count", page.count))
        }
        return JSONObject().put("version", 2).put("revision", journal.revision).put("legacyHash", journal.legacyHash).put("pages", pages).put("tail", JSONArray(journal.tail)).toString().let(::envelope)
    }

    /**
     * Rejects a manifest whose legacyHash differs from the current v1 record, so a changed v1
     * record blocks all reads.
     */
    private fun decodeJournal(raw: String, legacyHash: String): Journal {
        val manifestJson = open(raw, limits.hardManifestBytes)
        require(manifestJson.getInt("version") == 2 && manifestJson.getString("legacyHash") == legacyHash) { "이전 원문이 바뀌었습니다. 복구 자료를 보존해 주세요." }
        val array = manifestJson.getJSONArray("pages")
        require(array.length() <= limits.hardPages)
        val pages = buildList {
            for (i in 0 until array.length()) {
                val page = array.getJSONObject(i)
                val hash = page.getString("hash")
                // Each page key must be the prefix plus its 64-hex hash, with 1 to 1,000 events.
                require(hash.matches(Regex("[a-f0-9]{64}")) && page.getString("key") == "mobile_custody_v2_page_$hash" && page.getInt("count") in 1..1_000)
                add(Page(page.getString("key"), hash, page.getInt("count")))
            }
        }
        require(pages.map(Page::key).distinct().size == pages.size)
        val revision = manifestJson.getLong("revision")
        require(revision >= 0L)
        return Journal(revision, legacyHash, pages, strings(manifestJson.getJSONArray("tail"), PAGE_EVENTS))
    }

    /**
     * A cache holds at most 1,200 PROFILE or SHIPMENT events and a revision above zero.
     */
    private fun decodeCache(raw: String): Cache {
        val cacheJson = open(raw, CACHE_BYTES)
        require(cacheJson.getInt("version") == 2 && cacheJson.getLong("revision") > 0L)
        val values = strings(cacheJson.getJSONArray("events"), 1_200)
        require(values.all { JSONObject(it).getString("kind") in setOf("PROFILE", "SHIPMENT") })
        return Cache(cacheJson.getLong("revision"), values)
    }

    /**
     * Reads the value back after writing, so a write that did not stick fails before the next step
     * runs.
     */
    private fun persist(key: String, raw: String) {
        write(key, raw)
        check(read(key) == raw) { "원문 저장 확인에 실패했습니다. 서버 전송을 중단했습니다." }
    }

    /**
     * The length is checked before any element is read, and getString rejects non-string entries.
     */
    private fun strings(array: JSONArray, maximum: Int) = (0 until array.length()).also { require(it.count() <= maximum) }.map(array::getString)

    private fun envelope(body: String) = JSONObject().put("body", body).put("sha256", digest(body)).toString()

    /**
     * Bounds the raw size first, then requires the stored sha256 to match the body before parsing
     * it.
     */
    private fun open(raw: String, limit: Int): JSONObject {
        require(bytes(raw) <= limit)
        val body = JSONObject(raw)
        require(body.getString("sha256") == digest(body.getString("body")))
        return JSONObject(body.getString("body"))
    }

    private fun encodeArray(values: List<String>) = JSONArray(values).toString()

    private fun bytes(raw: String) = raw.toByteArray(Charsets.UTF_8).size

    /**
     * SHA-256 of the UTF-8 bytes as 64 lowercase hex chars, the form decodeJournal's regex
     * expects.
     */
    private fun digest(raw: String) = MessageDigest.getInstance("SHA-256")
        .digest(raw.toByteArray(Charsets.UTF_8)).joinToString(separator = "") { byte -> "%02x".format(byte) }
}
