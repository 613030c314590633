package com.dorvonor.carrier.ui

/**
 * stage is a plain number, not a CustodyLessonStage.
 */
data class CustodyNextStep(
    val stage: Int,
    val title: String,
    val instruction: String,
    val attention: Boolean = false
)
