/*
 * On disposal, clears the shared active help owner only while it is still this owner.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.DisposableEffectResult

private class AmmunitionHelpDisposeEffect(
    private val owner: Any?,
) : DisposableEffectResult {
    override fun dispose() {
        if (AmmunitionHelpOwner.active === owner) AmmunitionHelpOwner.active = null
    }
}
