/*
 * Lists the two roles a device can take: delivery or station.
 */
package com.dorvonor.carrier.domain

enum class DeviceRole {
    DELIVERY,
    STATION
}
