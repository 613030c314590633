/*
 * Function value that passes each device role it receives straight to the activity's selectRole.
 */
package com.dorvonor.carrier

import com.dorvonor.carrier.domain.DeviceRole

internal class SelectRoleAction(
    private val receiver: MainActivity,
) : (DeviceRole) -> Unit {
    override fun invoke(
        role: DeviceRole,
    ) {
        receiver.selectRole(role)
    }
}
