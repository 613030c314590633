/*
 * Zero-argument function object bound to one encrypted store; each invocation runs that store's
 * recoverInterruptedFiles and hands nothing back to the caller.
 */
package com.dorvonor.carrier.data

import kotlin.jvm.internal.FunctionReferenceImpl

internal class EncryptedRecoverReference(
    store: EncryptedCustodyRecordStore,
) : FunctionReferenceImpl(
        0,
        store,
        EncryptedCustodyRecordStore::class.java,
        "recoverInterruptedFiles",
        "recoverInterruptedFiles()V",
        0,
    ),
    () -> Any? {
    override fun invoke() {
        (receiver as EncryptedCustodyRecordStore).recoverInterruptedFiles()
    }
}
