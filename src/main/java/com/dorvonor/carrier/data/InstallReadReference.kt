/*
 * Function object bound to one encrypted store that forwards a key to readForInstall rather than
 * read, returning that method's nullable string.
 */
package com.dorvonor.carrier.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class InstallReadReference(
    store: EncryptedCustodyRecordStore,
) : FunctionReferenceImpl(
        1,
        store,
        EncryptedCustodyRecordStore::class.java,
        "readForInstall",
        "readForInstall(Ljava/lang/String;)Ljava/lang/String;",
        0,
    ),
    (String) -> Any? {
    override fun invoke(key: String): String? = (receiver as EncryptedCustodyRecordStore).readForInstall(key)
}
