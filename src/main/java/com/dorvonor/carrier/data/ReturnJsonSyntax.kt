/*
 * Walks the raw text once with a single forward cursor and accepts only a whole object followed by
 * nothing but whitespace. check() is the entry point: value() picks a branch from the next
 * character and recurses into objects and arrays, while string() and number() consume their own
 * tokens. Any malformed step fails through require, check or error. The cursor lives in the
 * instance and is never reset, so each instance can be checked only once.
 */
package com.dorvonor.carrier.data

import org.json.JSONException
import org.json.JSONTokener

/** Strict JSON syntax check for a return payload: one top-level object, no duplicate keys, bounded nesting. */
internal class ReturnJsonSyntax(private val raw: String) {
    /**
     * Cursor into raw, advanced by every consuming helper and never moved back.
     */
    private var at = 0
    @Throws(JSONException::class)
    fun check() {
        whitespace()
        require(peek() == '{')
        value(0)
        whitespace()
        require(at == raw.length)
    }
    /**
     * Returns NUL past the end, so loops that test against character sets stop without a separate
     * bounds check.
     */
    private fun peek() = raw.getOrNull(at) ?: '\u0000'
    private fun whitespace() { while (peek() in " \t\r\n") at++ }
    /**
     * Skips whitespace, then consumes c only if it matches; otherwise the cursor stays on the
     * mismatching character.
     */
    private fun take(c: Char): Boolean { whitespace(); return if (peek() == c) { at++; true } else false }
    @Throws(JSONException::class)
    private fun value(depth: Int) {
        whitespace()
        when (peek()) {
            '{' -> {
                // The top object is depth 0, so objects and arrays at depths 0 through 31 are
                // accepted and a 33rd nested level fails.
                require(depth < 32)
                at++
                val keys = linkedSetOf<String>()
                if (take('}')) return
                while (true) {
                    whitespace()
                    val key = string()
                    require(keys.add(key)) { "\uac19\uc740 \ud544\ub4dc\uac00 \uc911\ubcf5\ub41c \ubcf5\uadc0 \uc6d0\ubb38\uc740 \uc0ac\uc6a9\ud560 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4." }
                    require(take(':')); value(depth + 1)
                    if (take('}')) return
                    check(take(',')) { "\ubcf5\uadc0 JSON \uac1d\uccb4 \uad6c\ubd84\uc790\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4." }
                }
            }
            '[' -> {
                require(depth < 32)
                at++
                if (take(']')) return
                while (true) {
                    value(depth + 1)
                    if (take(']')) return
                    check(take(',')) { "\ubcf5\uadc0 JSON \ubc30\uc5f4 \uad6c\ubd84\uc790\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4." }
                }
            }
            '"' -> string()
            't' -> literal("true")
            'f' -> literal("false")
            'n' -> literal("null")
            else -> number()
        }
    }
    private fun literal(text: String) { require(raw.regionMatches(at, text, 0, text.length)); at += text.length }
    @Throws(JSONException::class)
    private fun string(): String {
        require(peek() == '"'); val start = at++
        while (at < raw.length) {
            when (val c = raw[at++]) {
                '\\' -> {
                    require(at < raw.length)
                    when (raw[at++]) {
                        '"', '\\', '/', 'b', 'f', 'n', 'r', 't' -> Unit
                        'u' -> repeat(4) { require(at < raw.length && raw[at++] in "0123456789abcdefABCDEF") }
                        else -> error("\ubcf5\uadc0 JSON \ubb38\uc790\uc5f4 \uc774\uc2a4\ucf00\uc774\ud504\uac00 \uc62c\ubc14\ub974\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.")
                    }
                }
                '"' -> return JSONTokener(raw.substring(start, at)).nextValue() as String
                else -> require(c.code >= 0x20)
            }
        }
        error("\ubcf5\uadc0 JSON \ubb38\uc790\uc5f4\uc774 \ub05d\ub098\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.")
    }
    private fun number() {
        // Accepts an optional minus, then either a lone 0 or a digit run led by 1-9, so in 012
        // only 0 is consumed and the caller's separator check then fails on 1.
        if (peek() == '-') at++
        if (peek() == '0') at++
        else { require(peek() in '1'..'9'); while (peek() in '0'..'9') at++ }
        if (peek() == '.') { at++; require(peek() in '0'..'9'); while (peek() in '0'..'9') at++ }
        if (peek() == 'e' || peek() == 'E') {
            at++
            if (peek() == '+' || peek() == '-') at++
            require(peek() in '0'..'9')
            while (peek() in '0'..'9') at++
        }
    }
}
