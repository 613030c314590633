package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.dorvonor.carrier.data.CustodyDraftIdentity
import com.dorvonor.carrier.data.MobileAccount
import com.dorvonor.carrier.data.MobileAuthority
import com.dorvonor.carrier.data.MobileCustodyApi
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.stub.TrackingStub
import com.dorvonor.carrier.update.CustodyUpdateAdmission
import androidx.test.core.app.ApplicationProvider
import java.security.Provider
import java.security.Security
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.keystore.AndroidKeyStoreStandIn

/** The ammunition workspace as the custody workspace hosts it, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class MobileAmmunitionPanelTest {
    @get:Rule
    val compose = createComposeRule()

    private lateinit var stub: TrackingStub
    private lateinit var server: ServerConfig
    private lateinit var account: MobileAccount
    private lateinit var authority: MobileAuthority

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        // As the app's start does: no install session is pending, so work is admitted.
        CustodyUpdateAdmission.initialize(ApplicationProvider.getApplicationContext())
        // Robolectric's Conscrypt provider answers the JDK's TLS with curve parameters it cannot read; the
        // stand-in's HTTPS runs on the JDK's own providers while this test runs.
        conscrypt = Security.getProvider("Conscrypt")?.also {
            conscryptAt = Security.getProviders().indexOf(it) + 1
            Security.removeProvider(it.name)
        }
        stub = TrackingStub.start(TrackingStub.Options().apply { namedHostsPort = -1 })
        stub.addAmmunitionPosition("RANGE-1", "제1사격장")
        stub.addAmmunitionLot("LOT-556", "K100", "5.56mm 보통탄", "L-2026-01", "5.56mm", "RANGE-1", 12)
        val deviceId = "device-ammo-1"
        server = ServerConfig(stub.baseUrl(), stub.enrollDevice(deviceId))
        val api = MobileCustodyApi(server, stub.organizationId(), deviceId)
        authority = api.context()
        val token = "A".repeat(20) + UUID.randomUUID().toString().replace("-", "").take(23)
        val requestId = UUID.randomUUID().toString()
        val unapproved = MobileAccount(
            CustodyDraftIdentity(server.baseUrl, authority.authorityId, authority.organizationId, deviceId),
            token, requestId, "김사수"
        )
        api.actorRequest(authority, token, unapproved.request())
        stub.approveActor(requestId)
        account = unapproved.copy(profile = api.actorMe(authority, token))
        compose.setContent {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                MobileAmmunitionPanel(server, account, authority)
            }
        }
        waitFor("제1사격장 · 보관 12발")
    }

    private var conscrypt: Provider? = null
    private var conscryptAt = 0

    @After
    fun stop() {
        if (::stub.isInitialized) stub.close()
        conscrypt?.let { Security.insertProviderAt(it, conscryptAt) }
    }

    private fun waitFor(text: String) {
        try {
            compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
            val shown = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .map { node -> node.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.joinToString() }
            throw AssertionError("'$text' not shown; shown: $shown", timeout)
        }
    }

    /** Clicks the control once it is enabled: controls stay locked while the panel's work runs. */
    private fun click(text: String, substring: Boolean = true, inDialog: Boolean = false) {
        val matcher = hasText(text, substring = substring) and isEnabled() and hasClickAction()
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(matcher).let { if (inDialog) it else it.performScrollTo() }.performClick()
    }

    private fun type(label: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(value)
    }

    private fun proposeReceive(quantity: String) {
        type("이번 수량 · 1~1,000발", quantity)
        type("확인 근거·사유", "정기 보급")
        type("입고 증빙 번호", "GR-2026-0042")
        click("입고 승인 요청 저장")
    }

    @Test
    fun receiveApprovedByAnotherPersonShowsInStockAndHistory() {
        proposeReceive("5")
        waitFor("요청을 저장했습니다. 다른 책임자의 승인 후 원장에 반영됩니다.")
        val pending = stub.pendingAmmunitionOperations()
        assertEquals(1, pending.size)

        stub.approveAmmunitionOperation(pending.single())
        click("↻", substring = false)
        waitFor("제1사격장 · 보관 17발")
        click("이력 다시 불러오기")
        waitFor("입고 · 반영 완료")
        assertEquals(17, stub.ammunitionStock("LOT-556", "RANGE-1"))
    }

    @Test
    fun issueOverStockIsRefusedWithItsMessage() {
        click("불출", substring = false)
        type("이번 수량 · 1~1,000발", "13")
        type("확인 근거·사유", "야간 사격")
        type("수령 담당자·사대", "3사대 박병장")
        click("불출 승인 요청 저장")
        waitFor("가용 수량을 확인해 주세요.")
        assertTrue(stub.pendingAmmunitionOperations().isEmpty())
    }

    @Test
    fun roundsOfAnOpenedIssueAreReportedUsed() {
        click("불출", substring = false)
        type("이번 수량 · 1~1,000발", "4")
        type("확인 근거·사유", "야간 사격")
        type("수령 담당자·사대", "3사대 박병장")
        click("불출 승인 요청 저장")
        waitFor("요청을 저장했습니다.")
        stub.approveAmmunitionOperation(stub.pendingAmmunitionOperations().single())

        click("불출 기록 조회·선택")
        click("불출 선택")
        waitFor("선택한 불출 · 3사대 박병장 · 미처리 4발")
        click("사용", substring = false)
        type("이번 수량 · 1~1,000발", "3")
        type("확인 근거·사유", "사격 훈련 소모")
        click("사용 승인 요청 저장")
        waitFor("요청을 저장했습니다.")
        assertEquals(1, stub.pendingAmmunitionOperations().size)
    }

    @Test
    fun caseNoteIsSavedWithItsReceipt() {
        stub.openAmmunitionCase("LOT-556", "RANGE-1", 11, "실사 1발 부족")
        click("차이 조사 보기")
        waitFor("차이 -1발")
        click("차이 -1발")
        waitFor("조사 노트 작성")
        type("조사 노트", "탄피 회수함 확인 중")
        click("원문 보관 후 노트 저장")
        waitFor("조사 노트를 저장하고 원래 영수증을 보관했습니다.")
        waitFor("김사수 · 탄피 회수함 확인 중")
    }

    @Test
    fun censusIsStartedCapturedCountedAndCompletedByASecondPerson() {
        click("새 전체 실사")
        type("전체 실사 시작 사유", "분기 전체 실사")
        click("실사 대상 확인")
        click("이 대상 전체 실사 시작")
        waitFor("실사 CAPTURING")
        click("실사 범위 준비")
        waitFor("단위 1 · 전산 12발 · 미입력")
        click("단위 1 · 전산 12발")
        waitFor("단위 수량 승인 요청")
        type("실물 수량", "12")
        type("확인 근거", "전수 확인")
        click("단위 수량 승인 요청")
        waitFor("단위 1 · 전산 12발 · 승인 대기")
        stub.approveAmmunitionOperation(stub.pendingAmmunitionOperations().single())

        // Closing needs someone other than the person who started the census.
        stub.switchAmmunitionOperator(requireNotNull(account.profile?.principalId), "이부사관")
        click("↻", substring = false)
        waitFor("이부사관")
        click("담당자·실사 상태 다시 확인")
        waitFor("실사 READY_TO_CLOSE")
        type("마감·중단 근거", "차이 없음")
        click("전체 실사 마감")
        waitFor("실사 COMPLETE")
    }

    @Test
    fun pendingRequestIsCancelledAfterItsCommandIsKept() {
        proposeReceive("2")
        waitFor("책임자 승인 대기")
        click("제출 확인", substring = false)
        compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        click("제출", substring = false, inDialog = true)
        waitFor("승인 대기 요청을 취소했습니다. 원문과 취소 영수증은 보관합니다.")
        waitFor("취소 결과 확인·원문 보관됨")
        assertTrue(stub.pendingAmmunitionOperations().isEmpty())
    }

    @Test
    fun requestWhoseAnswerWasLostIsRecoveredFromTheServer() {
        stub.loseNextAmmunitionAnswer()
        proposeReceive("3")
        waitFor("서버 응답을 받지 못했습니다.")
        waitFor("결과 미확정 · 원문 보관")

        click("확인 완료", substring = false)
        click("원래 요청 결과 확인", inDialog = true)
        waitFor("원래 요청의 서버 결과와 저장 영수증을 확인했습니다.")
        waitFor("책임자 승인 대기")
        assertEquals(1, stub.pendingAmmunitionOperations().size)
    }
}
