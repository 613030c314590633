/*
 * Level of location permission recorded with each RawLocationSample.
 */
package com.dorvonor.carrier.domain

enum class PermissionQuality {
    PRECISE,
    APPROXIMATE,
}
