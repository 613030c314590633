/*
 * Tracks tutorial progress as an immutable value: each transition returns a new copy, and save and
 * load round-trip it through PilotStore as JSON under KEY. A change persists only once the
 * returned copy is saved. Invitation stops once either version reaches VERSION.
 */
package com.dorvonor.carrier.pilot

import org.json.JSONObject

/**
 * 튜토리얼 초대 버전, 완료 버전, 마지막으로 본 단계를 저장한다.
 */
internal data class PilotTutorialProgress(
    val invitedVersion: Int = 0,
    val completedVersion: Int = 0,
    val savedStep: String = "ROUTE",
) {
    val shouldInvite: Boolean get() = invitedVersion < VERSION &&
        completedVersion < VERSION

    val completed: Boolean get() = completedVersion >= VERSION

    // 초대 버전만 올리고 완료 버전과 저장된 단계는 그대로 둔다.
    fun acknowledgeInvitation() = copy(
        invitedVersion = VERSION,
    )

    /**
     * An unknown or COMPLETE savedStep falls back to ROUTE, so after complete() the resume step is
     * ROUTE.
     */
    val resumeStep: PilotTutorialStep get() = PilotTutorialStep.entries
        .firstOrNull { it.name == savedStep && it != PilotTutorialStep.COMPLETE }
        ?: PilotTutorialStep.ROUTE

    /**
     * False for a fresh progress and after complete() or restart(), since each resolves to ROUTE.
     */
    val canResume: Boolean get() = resumeStep != PilotTutorialStep.ROUTE

    fun complete() = copy(
        invitedVersion = VERSION,
        completedVersion = VERSION,
        savedStep = PilotTutorialStep.COMPLETE.name,
    )

    // 본 단계를 저장하고 초대 버전을 올린다. 완료 버전은 그대로 둔다.
    fun record(step: PilotTutorialStep) = if (step == PilotTutorialStep.COMPLETE) complete() else copy(
        invitedVersion = VERSION,
        savedStep = step.name,
    )

    fun restart() = record(PilotTutorialStep.ROUTE)

    /** Kept in PilotStore's meta under [KEY]. */
    fun save(store: PilotStore) = store.put(
        KEY,
        JSONObject().put("invited_version", invitedVersion).put("completed_version", completedVersion)
            .put("saved_step", savedStep).toString(),
    )

    companion object {
        const val VERSION = 1
        const val KEY = "tutorial_progress"

        // Missing fields load as 0, 0 and ROUTE; a stored value that is not valid JSON makes the
        // JSONObject constructor throw.
        fun load(store: PilotStore): PilotTutorialProgress = store.get(KEY)?.let(::JSONObject)?.let {
            PilotTutorialProgress(it.optInt("invited_version"), it.optInt("completed_version"), it.optString("saved_step", "ROUTE"))
        } ?: PilotTutorialProgress()
    }
}
