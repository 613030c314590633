/*
 * Pairs a lot id with a position id, compared by value as a data class.
 */
package com.dorvonor.carrier.data

data class AmmunitionHold(val lotId: String, val positionId: String)
