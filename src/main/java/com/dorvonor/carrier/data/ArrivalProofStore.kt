/*
 * Appends each arrival proof as one UTF-8 JSON line, ended by the platform line separator, to a
 * file under the given directory, which is created first. Appends are serialized per store
 * instance.
 */
package com.dorvonor.carrier.data

import com.dorvonor.carrier.domain.ArrivalProof
import java.io.File
import java.io.IOException
import kotlin.text.Charsets

class ArrivalProofStore(directory: File) {
    private val proofFile: File

    init {
        directory.mkdirs()
        proofFile = File(directory, "arrival_proofs.ndjson")
    }

    @Synchronized
    @Throws(IOException::class)
    fun append(proof: ArrivalProof) {
        proofFile.appendText(
            PayloadJson.arrival(proof) + System.lineSeparator(),
            Charsets.UTF_8
        )
    }
}
