/*
 * Function object bound to one journal: invoking it passes the key to that journal's readOnce and
 * returns its nullable string.
 */
package com.dorvonor.carrier.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReadOnceReference(
    journal: MobileCustodyJournal,
) : FunctionReferenceImpl(
        1,
        journal,
        MobileCustodyJournal::class.java,
        "readOnce",
        "readOnce(Ljava/lang/String;)Ljava/lang/String;",
        0,
    ),
    (String) -> String? {
    override fun invoke(key: String): String? = (receiver as MobileCustodyJournal).readOnce(key)
}
