/*
 * Lesson stages in walkthrough order; custodyLessonCopy supplies each stage's text.
 */
package com.dorvonor.carrier.ui

enum class CustodyLessonStage {
    ASSIGNMENT,
    SCAN,
    LOAD,
    TRAVEL,
    ARRIVAL,
    RECEIVE,
    SYNC,
    COMPLETE,
}
