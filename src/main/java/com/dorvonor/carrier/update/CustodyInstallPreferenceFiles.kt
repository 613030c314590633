package com.dorvonor.carrier.update

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.security.MessageDigest
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Node
import org.xml.sax.ErrorHandler
import org.xml.sax.SAXParseException

/**
 * Reads custody-related app preferences directly as files: hashes each known file and
 * strictly parses the encrypted-secrets file, failing on anything unexpected.
 */
object CustodyInstallPreferenceFiles {
    private const val MAX_BYTES = 64L * 1024L * 1024L
    private val names = setOf("tracking_secrets_encrypted", "tracking_connection", "custody_lesson_v1")

    fun snapshot(directory: File): Map<String, String> {
        // A missing directory gives an empty map, but an existing non-directory fails the check
        // below.
        if (!directory.exists()) return emptyMap()
        val canonical = directory.canonicalFile
        check(canonical.isDirectory)
        val files = checkNotNull(canonical.listFiles())
        // Caps the listing at 1000 entries to bound the scan.
        check(files.size <= 1000)
        return files
            .filter { file -> names.any { name -> file.name == "$name.xml" || file.name.startsWith("$name.xml.") } }
            .associate { file ->
                // Fail closed: backup copies (name.xml.*), symlinks and non-regular files
                // are rejected rather than skipped.
                check(file.name in names.map { "$it.xml" } && file.isFile && file.canonicalFile == file.absoluteFile)
                file.name to digest(read(file))
            }
    }

    /** Parses the encrypted-secrets preference file; the values are returned as stored. */
    fun encryptedValues(directory: File): Map<String, String> {
        val file = java.io.File(directory.canonicalFile, "tracking_secrets_encrypted.xml")
        if (!file.exists()) return emptyMap()
        check(file.isFile && file.canonicalFile == file.absoluteFile)
        return parse(read(file))
    }

    internal fun parse(bytes: ByteArray): Map<String, String> {
        check(bytes.size in 1..MAX_BYTES.toInt())
        // A fresh decoder reports malformed UTF-8 by throwing instead of substituting characters,
        // so invalid bytes fail the parse.
        val text = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString()
        // Rejecting "<!" excludes DOCTYPE, entity declarations, comments and CDATA before the
        // parser sees them. NUL characters are rejected as well.
        check(!text.contains("<!") && '\u0000' !in text)
        val builder = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        // One application value per preference is expected; duplicate keys cannot replace
        // or hide an earlier value, and loose attributes/text cannot affect persisted data.
        builder.setErrorHandler(object : ErrorHandler {
            // Warnings are treated as fatal too, so parsing never continues past any reported
            // problem.
            override fun warning(error: SAXParseException) {
                throw error
            }

            override fun error(error: SAXParseException) {
                throw error
            }

            override fun fatalError(error: SAXParseException) {
                throw error
            }
        })
        val root = builder.parse(ByteArrayInputStream(bytes)).documentElement
        check(root.tagName == "map" && root.attributes.length == 0)
        val values = LinkedHashMap<String, String>()
        for (index in 0 until root.childNodes.length) {
            val node = root.childNodes.item(index)
            if (node.nodeType == Node.TEXT_NODE) {
                check(node.textContent.isBlank())
                continue
            }
            // Exactly one attribute is allowed, and the next line requires it to be "name".
            check(node.nodeType == Node.ELEMENT_NODE && node.nodeName == "string" && node.attributes.length == 1)
            val key = checkNotNull(node.attributes.getNamedItem("name")).nodeValue!!
            check(key.isNotEmpty() && key !in values)
            // Only text children are allowed, so nested elements, comments and processing
            // instructions fail. The text nodes are then concatenated into the value.
            for (child in 0 until node.childNodes.length) check(node.childNodes.item(child).nodeType == Node.TEXT_NODE)
            values[key] = node.textContent
        }
        return values
    }

    // Reads at most MAX_BYTES + 1 bytes so a file growing during the read is still rejected.
    private fun read(file: File): ByteArray {
        check(file.length() in 1..MAX_BYTES)
        return FileInputStream(file).use { stream ->
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(8192)
            while (output.size() <= MAX_BYTES) {
                val read = stream.read(buffer, 0, minOf(8192L, MAX_BYTES + 1 - output.size()).toInt())
                if (read == -1) break
                // A positive length is always requested, so a zero-byte read would mean no
                // progress and is rejected rather than looped on.
                check(read > 0)
                output.write(buffer, 0, read)
            }
            val bytes = output.toByteArray()
            check(bytes.size.toLong() in 1..MAX_BYTES)
            bytes
        }
    }

    /**
     * Gives 64 lowercase hex characters, two per digest byte.
     */
    private fun digest(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
