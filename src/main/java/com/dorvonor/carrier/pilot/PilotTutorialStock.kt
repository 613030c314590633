/*
 * Practice item counts at the source, at the destination and in transit.
 */
package com.dorvonor.carrier.pilot

data class PilotTutorialStock(
    val source: Int,
    val destination: Int,
    val carrying: Int,
)
