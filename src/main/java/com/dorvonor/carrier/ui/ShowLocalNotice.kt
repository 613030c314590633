/*
 * Shows a waiting one-shot notice as a snackbar, then clears it so it is not shown again.
 */
package com.dorvonor.carrier.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

internal suspend fun showLocalNotice(
    localNotice: MutableState<String?>,
    snackbarHostState: SnackbarHostState
) {
    localNotice.value?.let { message ->
        snackbarHostState.showSnackbar(message)
        localNotice.value = null
    }
}
