/*
 * Holds one server-sent alert: its id, type, title and message text.
 */
package com.dorvonor.carrier.domain

data class ServerAlert(
    val id: String,
    val type: String,
    val title: String,
    val message: String,
)
