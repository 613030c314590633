/*
 * Packages the activity's static close routine as a no-argument callable by holding the activity,
 * the read-only screen state and the ask-close flag it forwards.
 */
package com.dorvonor.carrier.update

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class CloseUpdateScreenAction(
    private val activity: CustodyUpdateActivity,
    private val stateDelegate: State<CustodyUpdateState>,
    private val askCloseDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        CustodyUpdateActivity.closeUpdateScreen(activity, stateDelegate, askCloseDelegate)
    }
}
