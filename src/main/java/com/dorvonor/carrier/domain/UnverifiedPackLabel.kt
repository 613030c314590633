/*
 * Groups a pack label's identifiers, version, raw text and scan purpose as one value.
 */
package com.dorvonor.carrier.domain

data class UnverifiedPackLabel(
    val organizationId: String,
    val handlingUnitId: String,
    val labelVersion: Long,
    val rawValue: String,
    val purpose: CustodyScanPurpose,
)
