package com.dorvonor.carrier.data

/**
 * Picks a page request's cursor: none on refresh, otherwise the next or previous one.
 */
enum class MobileShipmentPageDirection { REFRESH, NEXT, PREVIOUS }
