/*
 * Holds one icon lambda that is built once and reused at every call site.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.R

object ComposableSingletonsAmmunitionVisuals {
    /**
     * A null `contentDescription` makes accessibility services skip the icon, so nearby text must
     * carry its meaning.
     */
    internal val workspaceCheckIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_workspace_check),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
    }
}
