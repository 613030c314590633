/*
 * Two-argument function object bound to one journal; invoking it hands the key and value, in that
 * order, to that journal's writeFresh.
 */
package com.dorvonor.carrier.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class WriteFreshReference(
    journal: MobileCustodyJournal,
) : FunctionReferenceImpl(
        2,
        journal,
        MobileCustodyJournal::class.java,
        "writeFresh",
        "writeFresh(Ljava/lang/String;Ljava/lang/String;)V",
        0,
    ),
    (String, String) -> Unit {
    override fun invoke(
        key: String,
        value: String,
    ) {
        (receiver as MobileCustodyJournal).writeFresh(key, value)
    }
}
