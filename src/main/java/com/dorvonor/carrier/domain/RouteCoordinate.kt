/*
 * One route point, stored longitude first, then latitude, as plain doubles.
 */
package com.dorvonor.carrier.domain

data class RouteCoordinate(
    val longitude: Double,
    val latitude: Double,
)
