/*
 * Function object bound to one journal: invoking it passes the raw string to that journal's decode
 * and returns the resulting list of strings.
 */
package com.dorvonor.carrier.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DecodeReference(
    journal: MobileCustodyJournal,
) : FunctionReferenceImpl(
        1,
        journal,
        MobileCustodyJournal::class.java,
        "decode",
        "decode(Ljava/lang/String;)Ljava/util/List;",
        0,
    ),
    (String) -> List<String> {
    override fun invoke(raw: String): List<String> = (receiver as MobileCustodyJournal).decode(raw)
}
