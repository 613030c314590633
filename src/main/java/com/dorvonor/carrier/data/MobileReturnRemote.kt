/*
 * Remote operations for the return flow: route() throws unless an implementation overrides it,
 * while ingest, read and reconcile have no default.
 */
package com.dorvonor.carrier.data

interface MobileReturnRemote {
    fun route(): MobileReturnRoute {
        throw UnsupportedOperationException("Return route is not configured")
    }

    fun ingest(original: MobileReturnBatchDraft): MobileReturnIngest
    fun read(): MobileReturnRead
    fun reconcile(original: MobileReturnBatchDraft): MobileReturnReconciliation
}
