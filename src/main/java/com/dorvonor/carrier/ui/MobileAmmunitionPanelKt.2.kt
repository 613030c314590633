/*
 * Opens a MobileAmmunitionJournal for one server and account, then hands it to
 * MobileAmmunitionContent. Loading runs on the IO dispatcher only while a work admission from
 * CustodyUpdateAdmission is held. Until the journal arrives, the panel shows progress, or an error
 * with a retry button. The journal lives in Compose state and is closed when it is replaced or
 * leaves composition.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.update.CustodyUpdateAdmission
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

@Composable
fun MobileAmmunitionPanel(
    server: ServerConfig,
    account: MobileAccount,
    authority: MobileAuthority
) {
    // Any change of server URL, identity or principal discards all remembered state, so one
    // account's journal is disposed rather than shown for another.
    key(server.baseUrl, account.identity, account.profile?.principalId) {
        val context = LocalContext.current.applicationContext
        var journal by remember { mutableStateOf<MobileAmmunitionJournal?>(null) }
        var openError by remember { mutableStateOf<String?>(null) }
        var retryCount by remember { mutableIntStateOf(0) }
        // Reruns each time the retry button bumps retryCount. A null admission means update
        // installation has custody, so loading is refused with a message instead of waiting.
        LaunchedEffect(context, retryCount) {
            val admission = CustodyUpdateAdmission.tryEnterWork()
            if (admission == null) {
                openError = "업데이트 설치를 준비 중입니다. 설치를 마치거나 취소한 뒤 업무를 계속해 주세요."
                return@LaunchedEffect
            }
            // The journal stays in this local until it reaches state, so the cancellation handler
            // can close it. It is cleared after the handoff so that handler never closes a journal
            // the state already owns.
            var loaded: MobileAmmunitionJournal? = null
            try {
                withContext(Dispatchers.IO) {
                    loaded = MobileAmmunitionJournal(context)
                }
                journal = loaded ?: throw IllegalArgumentException("Required value was null.")
                loaded = null
            } catch (error: CancellationException) {
                // Clean up a journal that was loaded but not yet handed over, even while cancelled.
                withContext(NonCancellable + Dispatchers.IO) {
                    loaded?.let(::closeJournal)
                }
                // Rethrowing keeps cancellation propagating to the effect's scope.
                throw error
            } catch (error: Exception) {
                openError = ammunitionFailureMessage(error)
            } finally {
                // Releases the admission after success, failure or cancellation alike.
                admission.close()
            }
        }
        val loadedJournal = journal
        // Keyed on the instance, so a replaced journal is closed, and the current one is closed
        // when the panel leaves composition.
        DisposableEffect(loadedJournal) {
            onDispose {
                loadedJournal?.close()
            }
        }

        if (loadedJournal == null) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text("실탄 업무", style = MaterialTheme.typography.titleLarge)
                // No journal and no error means a load is still running.
                if (openError == null) {
                    Text("이 기기에 보관한 원문과 영수증을 확인하고 있습니다.")
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                } else {
                    Text(requireNotNull(openError), color = MaterialTheme.colorScheme.error)
                    Text("앱 데이터와 보관함을 지우지 말고 원래 기록의 복구를 확인해 주세요.")
                    // Clearing the error restores the progress view, and the incremented counter
                    // relaunches the loading effect.
                    OutlinedButton(
                        onClick = {
                            openError = null
                            retryCount += 1
                        },
                        shape = MaterialTheme.shapes.small
                    ) { Text("다시 확인") }
                }
            }
        } else {
            MobileAmmunitionContent(server, account, authority, loadedJournal)
        }
    }
}
