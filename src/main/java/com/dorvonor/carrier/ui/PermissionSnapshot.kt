/*
 * Records whether fine location, coarse location and notification permissions are granted at the
 * moment read is called, and derives display labels from those three flags. The snapshot does not
 * follow later permission changes; read must be called again to see them.
 */
package com.dorvonor.carrier.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

internal data class PermissionSnapshot(
    val hasFineLocation: Boolean,
    val hasCoarseLocation: Boolean,
    val notificationsGranted: Boolean
) {
    /**
     * Computed once at construction; the summary checks fine location first, so having both grants
     * shows the precise-location label.
     */
    val hasAnyLocation: Boolean = hasFineLocation || hasCoarseLocation
    val summary: String = when {
        hasFineLocation -> "정밀 위치 허용"
        hasCoarseLocation -> "근사 위치만 허용"
        else -> "위치 권한 없음"
    }
    val notificationSummary: String = if (notificationsGranted) "표시 허용" else "표시 권한 없음"

    companion object {
        /**
         * Each location permission is checked on its own, so coarse can be granted while fine is
         * denied.
         */
        fun read(context: Context): PermissionSnapshot = PermissionSnapshot(
            hasFineLocation = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED,
            hasCoarseLocation = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED,
            // Notification permission only exists from API 33 on.
            notificationsGranted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED
        )
    }
}
