/*
 * Lists the two custody scan purposes, pack load and pack receive.
 */
package com.dorvonor.carrier.domain

enum class CustodyScanPurpose {
    PACK_LOAD,
    PACK_RECEIVE
}
