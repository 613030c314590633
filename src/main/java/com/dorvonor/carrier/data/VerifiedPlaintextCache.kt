package com.dorvonor.carrier.data

/**
 * Bounded, access-ordered cache of decoded plaintexts keyed by scope.
 *
 * A cached plaintext is returned only when the encoded input is unchanged and the stored proof
 * still verifies; a failed verification drops the entry. Size is accounted in UTF-16 bytes.
 */
internal class VerifiedPlaintextCache(
    private val maxEntries: Int = 16,
    private val maxUtf16Bytes: Long = 32L * 1024L * 1024L
) {
    private val lock = Any()
    /**
     * Access order (the `true` flag) moves an entry to the tail on every get or put, so the head
     * of iteration is always the least recently used entry.
     */
    private val entries = LinkedHashMap<String, Entry>(16, 0.75f, true)
    private var retainedUtf16Bytes = 0L

    init {
        require(maxEntries in 1..16)
        // A zero budget is allowed and means nothing is ever stored, because a non-empty scope
        // alone costs at least 2 bytes.
        require(maxUtf16Bytes in 0..32L * 1024L * 1024L)
    }

    val entryCount: Int get() = synchronized(lock) { entries.size }
    val utf16Bytes: Long get() = synchronized(lock) { retainedUtf16Bytes }

    /**
     * Returns the decoded plaintext for one scope, reusing the cached value when [encoded] is
     * unchanged. Values that do not fit the UTF-16 budget are returned without being cached.
     */
    fun read(
        scope: String,
        encoded: String,
        verifyProof: (String) -> Unit,
        decode: () -> String,
        createProof: () -> String
    ): String = synchronized(lock) {
        require(scope.isNotEmpty())
        val cached = entries[scope]
        if (cached != null && cached.encoded == encoded) {
            try {
                // A verifier that throws drops the entry before rethrowing, so the next read
                // decodes again.
                verifyProof(cached.proof)
            } catch (error: Throwable) {
                remove(scope)
                throw error
            }
            return@synchronized cached.plaintext
        }

        // The stale entry is removed before decoding, so a throwing decode leaves no outdated
        // plaintext and its bytes are freed.
        remove(scope)
        val plaintext = decode()
        // Two bytes per UTF-16 char. For example, scope 4, encoded 10 and plaintext 6 chars give
        // 40 bytes.
        val entryUtf16Bytes = (scope.length.toLong() + encoded.length + plaintext.length) * 2L
        // This is checked before createProof, so values that cannot fit never pay for a proof.
        if (entryUtf16Bytes > maxUtf16Bytes) return@synchronized plaintext
        val proof = createProof()
        val storedUtf16Bytes =
            entryUtf16Bytes + proof.length.toLong() * 2L
        if (storedUtf16Bytes > maxUtf16Bytes) return@synchronized plaintext

        // Evict least recently used entries until the new one fits.
        while (
            entries.isNotEmpty() &&
            (entries.size >= maxEntries || retainedUtf16Bytes + storedUtf16Bytes > maxUtf16Bytes)
        ) {
            // The head is the least recently used entry; the loop stops when the map is empty.
            remove(entries.entries.iterator().next().key)
        }
        entries[scope] = Entry(
            encoded = encoded,
            plaintext = plaintext,
            proof = proof,
            utf16Bytes = storedUtf16Bytes
        )
        retainedUtf16Bytes += storedUtf16Bytes
        plaintext
    }

    fun invalidate(scope: String) {
        synchronized(lock) { remove(scope) }
    }

    fun clearScopePrefix(prefix: String) {
        synchronized(lock) {
            // Keys are collected first, because removing while iterating the live key view would
            // throw ConcurrentModificationException.
            val matches = entries.keys.filter { scope -> scope.startsWith(prefix) }
            matches.forEach(::remove)
        }
    }

    fun clear() {
        synchronized(lock) {
            entries.clear()
            retainedUtf16Bytes = 0L
        }
    }

    private fun remove(scope: String) {
        entries.remove(scope)?.let { removed ->
            retainedUtf16Bytes -= removed.utf16Bytes
        }
    }

    private data class Entry(
        val encoded: String,
        val plaintext: String,
        val proof: String,
        val utf16Bytes: Long
    )
}
