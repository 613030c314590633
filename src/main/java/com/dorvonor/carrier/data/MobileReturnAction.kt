/*
 * Names the three steps of a mobile return command.
 */
package com.dorvonor.carrier.data

enum class MobileReturnAction { START, VERIFY, FINISH }
