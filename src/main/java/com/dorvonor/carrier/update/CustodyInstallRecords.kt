/*
 * Checks on the IO dispatcher whether stored queue, custody, ammunition, journey, recovery and
 * station QR records still hold unsettled work, and returns whether an install may proceed, with a
 * blocking message if not. check gathers the facts inside inspect. inspect turns the first true
 * fact, in a fixed order, into a message. It also turns any failure into a blocked result,
 * including the consistency checks that throw. The ordinary preference files are snapshotted
 * before the reads and compared afterwards, so no step of the inspection may change them.
 */
package com.dorvonor.carrier.update

import android.content.Context
import com.dorvonor.carrier.data.DeliveryRecoveryStore
import com.dorvonor.carrier.data.FileBackedOfflineQueue
import com.dorvonor.carrier.data.MobileAmmunitionJournal
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.MobileJourneyJournal
import com.dorvonor.carrier.data.SecureSecretStore
import com.dorvonor.carrier.data.SerializedCustodyDraftJournal
import com.dorvonor.carrier.data.StationVerificationJournal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.util.concurrent.CancellationException

object CustodyInstallRecords {
    suspend fun check(context: Context): CustodyInstallRecordCheck =
        withContext(Dispatchers.IO) {
            inspect {
                val appContext = context.applicationContext
                val dataDirectory = File(appContext.applicationInfo.dataDir)
                val preferenceDirectory = File(dataDirectory, "shared_prefs")
                val ordinaryPreferences = CustodyInstallPreferenceFiles.snapshot(preferenceDirectory)
                val encryptedPreferenceValues = CustodyInstallPreferenceFiles.encryptedValues(preferenceDirectory)
                val encryptedPreferences =
                    appContext.getSharedPreferences("tracking_secrets_encrypted", Context.MODE_PRIVATE)
                // The encrypted preferences read through SharedPreferences must equal the values
                // parsed straight from the files; any difference throws and ends in the generic
                // blocked result.
                if (encryptedPreferences.all != encryptedPreferenceValues) {
                    throw IllegalStateException("Check failed.")
                }
                val secretStore = SecureSecretStore(appContext)
                // Every stored encrypted key must also resolve through SecureSecretStore; a null
                // for any key fails the whole check.
                encryptedPreferenceValues.keys.forEach { key ->
                    if (secretStore.get(key, true) == null) {
                        throw IllegalStateException("Check failed.")
                    }
                }
                val queued = FileBackedOfflineQueue.hasPendingForInstall(appContext.filesDir)
                val mobile = MobileCustodyJournal.inspectForInstall(appContext)
                val ammunition = MobileAmmunitionJournal.inspectForInstall(appContext)
                val custodyState = MobileCustodyJournal.inspectStateForInstall(appContext)
                // Scopes of load and receive receipts from attempts and shipments
                val custodyScopes = (custodyState.attempts.mapNotNull { it.receipt } +
                    custodyState.shipments.flatMap { listOfNotNull(it.loadReceipt, it.receiveReceipt) })
                    .filter { setOf("LOAD", "RECEIVE").contains(it.phase) }
                    .map { it.scope }
                    .toSet()
                // Journey state counts as unsettled or not against the set of LOAD and RECEIVE
                // receipt scopes collected above.
                val journey = CustodyJourneyInstallCheck.hasUnsettled(
                    MobileJourneyJournal.inspectStateForInstall(appContext),
                    custodyScopes
                )
                // The result is discarded; only a thrown exception matters here, which fails the
                // check.
                SerializedCustodyDraftJournal.encrypted(appContext).inspectForInstall()
                val recovery = DeliveryRecoveryStore.encrypted(appContext).hasUnsettledForInstall()
                val qr = StationVerificationJournal.encrypted(appContext).hasPendingForInstall()
                // The inspection must leave the ordinary preference files unchanged
                if (CustodyInstallPreferenceFiles.snapshot(preferenceDirectory) != ordinaryPreferences) {
                    throw IllegalStateException("Check failed.")
                }
                // The arguments are positional in the order queued, mobile, recovery, qr, journey,
                // ammunition, so they must match the constructor's parameter order.
                val facts = CustodyInstallFacts(
                    queued,
                    mobile,
                    recovery,
                    qr,
                    journey,
                    ammunition
                )
                facts
            }
        }

    internal fun inspect(read: () -> CustodyInstallFacts): CustodyInstallRecordCheck =
        try {
            val facts = read()
            // Facts are tested as queued, mobile, ammunition, journey, recovery, qr, and only the
            // first true one is reported; with mobile and qr both true, the mobile message is
            // returned.
            val blockedFact = when {
                facts.queued -> "아직 확인되지 않은 위치 기록이 있습니다. 원래 배송의 전송·대사를 마친 뒤 설치해 주세요."
                facts.mobile ->
                    "출고·인수의 미확정 요청 또는 진행 중인 배송이 있습니다. 원래 배송 결과를 확인한 뒤 설치해 주세요."
                facts.ammunition ->
                    "실탄 업무의 응답 미확정 또는 승인 대기 요청이 있습니다. 원래 요청 결과를 확인한 뒤 설치해 주세요."
                facts.journey ->
                    "왕복 운행이나 복귀 인증이 아직 끝나지 않았습니다. 원래 운행의 복귀·종료 결과를 확인한 뒤 설치해 주세요."
                facts.recovery ->
                    "이전 배송이나 위치 기록의 대사가 끝나지 않았습니다. 다른 연결의 복구 작업도 마친 뒤 설치해 주세요."
                facts.qr ->
                    "아직 확인되지 않은 거점 QR 인증이 있습니다. 원래 인증 결과를 확인한 뒤 설치해 주세요."
                else -> null
            }
            // The install is allowed exactly when no fact was true, so the message is null only in
            // that case.
            CustodyInstallRecordCheck(blockedFact == null, blockedFact)
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Any other failure blocks the install with a message telling the user to keep their
            // data and check record recovery before retrying.
            CustodyInstallRecordCheck(
                false,
                "저장된 배송 기록을 안전하게 확인하지 못했습니다. 데이터를 지우지 말고 기록 복구를 확인한 뒤 다시 시도해 주세요."
            )
        }
}
