/*
 * Two-argument function object bound to one encrypted store; invoking it with a key and value
 * passes both, in that order, to the store's write.
 */
package com.dorvonor.carrier.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class EncryptedWriteReference(
    store: EncryptedCustodyRecordStore,
) : FunctionReferenceImpl(
        2,
        store,
        EncryptedCustodyRecordStore::class.java,
        "write",
        "write(Ljava/lang/String;Ljava/lang/String;)V",
        0,
    ),
    (String, String) -> Any? {
    override fun invoke(
        key: String,
        value: String,
    ) {
        (receiver as EncryptedCustodyRecordStore).write(key, value)
    }
}
