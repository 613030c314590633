/*
 * Each function renders one fixed Korean text, and the three RowScope extensions can only be
 * called in a Row scope, such as a button's content slot.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ammunitionNoteResultSummary() {
    Text("현장 확인 내용 · 200자 이내")
}

@Composable
internal fun RowScope.noteResultCheckLabel() {
    Text("노트 결과 확인")
}

@Composable
internal fun RowScope.sameNoteResendLabel() {
    Text("같은 노트 다시 전송")
}

@Composable
internal fun RowScope.unreceivedCheckAndCloseNoteLabel() {
    Text("미접수 확인·노트 닫기")
}
