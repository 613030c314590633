/*
 * Function value that hands each station terminal enrollment it receives to the activity's
 * saveStationEnrollment without inspecting or changing it.
 */
package com.dorvonor.carrier

import com.dorvonor.carrier.domain.StationTerminalEnrollment

internal class SaveStationEnrollmentAction(
    private val receiver: MainActivity,
) : (StationTerminalEnrollment) -> Unit {
    override fun invoke(
        enrollment: StationTerminalEnrollment,
    ) {
        receiver.saveStationEnrollment(enrollment)
    }
}
