package com.dorvonor.carrier.ui

/**
 * activeStep is a plain number, not a CustodyLessonStage.
 */
data class CustodyNextStep(
    val activeStep: Int,
    val headline: String,
    val detail: String,
    val permanently: Boolean = false
)
