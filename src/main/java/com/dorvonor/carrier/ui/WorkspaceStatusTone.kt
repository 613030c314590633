/*
 * The four tones that choose the badge's background color, text color and icon.
 */
package com.dorvonor.carrier.ui

enum class WorkspaceStatusTone { SUCCESS, WAITING, ATTENTION, NEUTRAL }
