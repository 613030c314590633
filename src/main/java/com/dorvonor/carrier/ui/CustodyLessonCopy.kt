/*
 * Holds one stage's display strings plus the optional action that its button triggers.
 */
package com.dorvonor.carrier.ui

internal data class CustodyLessonCopy(
    val role: String,
    val title: String,
    val body: String,
    val action: String,
    val choice: CustodyLessonAction?,
    val takeaway: String,
)
