/*
 * Wraps single reads and writes of Compose MutableState in named functions, so the ammunition
 * handlers say which piece of screen state they change. There are two Boolean readers, a run of
 * generic setters that each store the given value unchanged, and choose, which switches the
 * selected census. None of these functions validates, compares or transforms a value; the caller's
 * value goes straight into the state.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableState

// One-line state readers and writers used by the ammunition content's handlers; each assignment
// notifies Compose, so the composables reading the state recompose.
internal fun isBusy(state: MutableState<Boolean>): Boolean = state.value

/**
 * Reads the state exactly as isBusy does, so either reader accepts any Boolean state.
 */
internal fun isConfirmed(state: MutableState<Boolean>): Boolean = state.value

/**
 * The setters from here on are generic in T. MutableState is invariant in its type parameter, so
 * the state fixes T and the compiler rejects a value of another type. One shape therefore serves
 * text, flag, id and list states alike.
 */
internal fun <T> setMessage(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setEditingId(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setEditorOpen(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPickedText(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setNotePickerOpen(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setSelectedNote(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setRequestId(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setLookupText(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setIssueDetail(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setAction(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setActionFirstInput(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setActionSecondInput(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setSheetOpen(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setRequest(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setDetailVisible(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setNoteVisible(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setNote(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setCensusId(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setCensusDialogVisible(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setSnapshot(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setErrorMessage(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setDetail(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setRowId(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPositionId(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setLotId(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setQuantityText(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setReasonText(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setDetailBusy(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setConfirmed(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setPendingRequest(state: MutableState<T>, value: T) {
    state.value = value
}

internal fun <T> setCensuses(state: MutableState<T>, value: T) {
    state.value = value
}

// Opens the census with this command id from its first unit and leaves the new-census form.
internal fun choose(
    selectedId: MutableState<String>,
    unitNumber: MutableState<Int?>,
    trail: MutableState<List<Int>>,
    newMode: MutableState<Boolean>,
    commandId: String
) {
    // The new id is set first, then the unit and trail are cleared. Without the clearing, the open
    // unit and the path into it from the previous census would carry over to the newly chosen one.
    selectedId.value = commandId
    unitNumber.value = null
    trail.value = emptyList()
    // All four writes happen in one call, so the next recomposition sees the new selection, the
    // reset position and the closed form together.
    newMode.value = false
}
