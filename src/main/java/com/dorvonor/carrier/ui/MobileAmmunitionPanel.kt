/*
 * Wraps Compose state holders in one-line functions that either return the held value or assign a
 * new Boolean, so the ammunition content reads and writes its state through named calls. Many
 * readers have identical bodies and differ only in name and visibility, and the private ones can
 * be called only from inside this file. The one suspend function loads an account's censuses from
 * the journal on the IO dispatcher, then stores the list into the given state back on the caller's
 * dispatcher.
 */
package com.dorvonor.carrier.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.dorvonor.carrier.data.AmmunitionFieldSnapshot
import com.dorvonor.carrier.data.AmmunitionIssueDetail
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.StoredAmmunitionCensus
import com.dorvonor.carrier.data.StoredAmmunitionNote
import com.dorvonor.carrier.data.StoredAmmunitionRequest
import com.dorvonor.carrier.domain.ServerConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Small state-reading and state-writing helpers used by the mobile ammunition content,
// plus the suspend routine that reloads the censuses.
fun readFieldSnapshot22(state: MutableState<AmmunitionFieldSnapshot?>) = state.value

private fun readRequests25(state: MutableState<List<StoredAmmunitionRequest>>) = state.value

private fun readNotes28(state: MutableState<List<StoredAmmunitionNote>>) = state.value

private fun readCensuses31(state: MutableState<List<StoredAmmunitionCensus>>) = state.value

private fun readFlag34(state: MutableState<Boolean>) = state.value

/**
 * Assigning a new value notifies every composable that read this state, so they recompose; the
 * same pattern repeats in the other write helpers below.
 */
private fun writeFlag35(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText37(state: MutableState<String>) = state.value

private fun readFlag40(state: MutableState<Boolean>) = state.value

private fun writeFlag41(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText43(state: MutableState<String>) = state.value

private fun readText46(state: MutableState<String>) = state.value

fun readText49(state: MutableState<String>) = state.value

fun readText52(state: MutableState<String>) = state.value

private fun readText55(state: MutableState<String>) = state.value

private fun readText58(state: MutableState<String>) = state.value

fun readText61(state: MutableState<String>) = state.value

fun readText64(state: MutableState<String>) = state.value

fun readText67(state: MutableState<String>) = state.value

fun readText70(state: MutableState<String>) = state.value

fun readFlag73(state: MutableState<Boolean>) = state.value

private fun writeFlag74(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun readText76(state: MutableState<String>) = state.value

fun readText79(state: MutableState<String>) = state.value

fun readText82(state: MutableState<String>) = state.value

fun readText85(state: MutableState<String>) = state.value

fun readText88(state: MutableState<String>) = state.value

private fun readText91(state: MutableState<String>) = state.value

/**
 * MutableIntState is read through intValue, which gives a plain Int without boxing.
 */
private fun readCount94(state: MutableIntState) = state.intValue

/**
 * Returns null when the state holds no request, so callers must handle the null case before using
 * it.
 */
private fun readRequest97(state: MutableState<StoredAmmunitionRequest?>) = state.value

private fun readRequest100(state: MutableState<StoredAmmunitionRequest?>) = state.value

private fun readFlag103(state: MutableState<Boolean>) = state.value

private fun writeFlag104(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readNote106(state: MutableState<StoredAmmunitionNote?>) = state.value

private fun readFlag109(state: MutableState<Boolean>) = state.value

private fun writeFlag110(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readText112(state: MutableState<String>) = state.value

private fun readFlag115(state: MutableState<Boolean>) = state.value

private fun writeFlag116(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * As with the request and note readers, the result is nullable.
 */
private fun readIssueDetail118(state: MutableState<AmmunitionIssueDetail?>) = state.value

suspend fun reloadCensuses(
    journal: MobileAmmunitionJournal,
    config: ServerConfig,
    account: MobileAccount,
    state: MutableState<List<StoredAmmunitionCensus>>
) {
    // withContext moves the journal lookup off the caller's thread and suspends until it finishes;
    // if censusesForAccount throws, the exception propagates and the next line never runs, leaving
    // the state's old list in place.
    val censuses = withContext(Dispatchers.IO) { journal.censusesForAccount(config.baseUrl, account) }
    // Runs after withContext has restored the caller's dispatcher, so the state is written from
    // the original context, not from the IO pool.
    setCensuses(state, censuses)
}
