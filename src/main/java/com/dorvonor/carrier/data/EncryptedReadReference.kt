/*
 * Function object bound to one encrypted store: invoking it forwards the key to the store's read
 * and returns its nullable string result.
 */
package com.dorvonor.carrier.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class EncryptedReadReference(
    store: EncryptedCustodyRecordStore,
) : FunctionReferenceImpl(
        1,
        store,
        EncryptedCustodyRecordStore::class.java,
        "read",
        "read(Ljava/lang/String;)Ljava/lang/String;",
        0,
    ),
    (String) -> Any? {
    override fun invoke(key: String): String? = (receiver as EncryptedCustodyRecordStore).read(key)
}
