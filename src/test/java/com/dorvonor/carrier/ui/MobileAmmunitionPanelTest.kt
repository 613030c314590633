package com.dorvonor.carrier.ui

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentDialog
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.dorvonor.carrier.MainActivity
import com.dorvonor.carrier.data.MobileCustodyJournal
import com.dorvonor.carrier.data.TrackingPreferences
import com.dorvonor.carrier.domain.CargoConfig
import com.dorvonor.carrier.domain.DestinationConfig
import com.dorvonor.carrier.domain.DeviceRole
import com.dorvonor.carrier.domain.ServerConfig
import com.dorvonor.carrier.stub.TrackingStub
import androidx.test.core.app.ApplicationProvider
import java.security.Provider
import java.security.Security
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.keystore.AndroidKeyStoreStandIn

/** The ammunition workspace, reached from MainActivity's delivery home with an approved work account, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h3000dp")
class MobileAmmunitionPanelTest {
    /**
     * An empty rule attaches to whatever activity ActivityScenario launches in start(), here
     * MainActivity.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var stub: TrackingStub
    /**
     * Null until launched, so stop() closes only a scenario that started.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * The approved principal, needed later to switch the stub's operator away from the person who
     * started a census.
     */
    private lateinit var principalId: String

    @Before
    fun start() {
        AndroidKeyStoreStandIn.install()
        // Robolectric's Conscrypt provider answers the JDK's TLS with curve parameters it cannot read; the
        // stand-in's HTTPS runs on the JDK's own providers while this test runs.
        conscrypt = Security.getProvider("Conscrypt")?.also {
            // getProviders is 0-based and insertProviderAt is 1-based: a provider found at index 2
            // is put back at position 3, its old slot.
            conscryptAt = Security.getProviders().indexOf(it) + 1
            Security.removeProvider(it.name)
        }
        stub = TrackingStub.start(TrackingStub.Options().apply { namedHostsPort = -1 })
        stub.addAmmunitionPosition("RANGE-1", "제1사격장")
        // One lot of 12 rounds at RANGE-1. start() waits for this 12 on the stock card, and the
        // receive test expects 12 + 5 = 17.
        stub.addAmmunitionLot("LOT-556", "K100", "5.56mm 보통탄", "L-2026-01", "5.56mm", "RANGE-1", 12)
        // An enrolled delivery phone, as the home's first start leaves it.
        val preferences = TrackingPreferences(app)
        // The credential is issued for the device id the preferences already hold, so the stub and
        // the phone agree on it.
        val credential = stub.enrollDevice(preferences.load().deviceId)
        preferences.saveDeviceRole(DeviceRole.DELIVERY)
        preferences.markGuideSeen(DeviceRole.DELIVERY)
        preferences.save(ServerConfig(stub.baseUrl(), credential), DestinationConfig("제1 거점", 37.5665, 126.978, 150.0),
            CargoConfig("상자", 3.0, "EA"), null)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The saved settings load off the main thread before the home is composed.
        repeat(40) {
            // 40 rounds of 50 ms looper time and 25 ms of real sleep give the main looper 2 s and
            // the background load about 1 s of wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(25)
        }
        // The work account is asked for on the home and approved by the stand-in's operator.
        click("계정·승인 확인하기")
        waitFor("관리자가 확인할 본인 이름")
        type("관리자가 확인할 본인 이름", "김사수")
        click("업무계정 승인 요청")
        waitFor("관리자 승인 대기 · 김사수")
        // single() requires exactly one account in the encrypted journal. The stub approves its
        // request id, and the returned principal is kept.
        principalId = stub.approveActor(MobileCustodyJournal.encrypted(app).state().accounts.single().requestId)
        click("원래 승인 요청 다시 확인")
        waitFor("승인된 업무계정 · 김사수")
        // The workspace chips carry the code's own (empty) labels, in CustodyWorkspace's order.
        val chips = isSelectable() and hasText(CustodyWorkspace.AMMUNITION.label) and isEnabled()
        // Every chip carries the same label, so the wait counts them against
        // CustodyWorkspace.entries, and the ammunition chip is picked by its ordinal.
        compose.waitUntil(30_000) { compose.onAllNodes(chips).fetchSemanticsNodes().size == CustodyWorkspace.entries.size }
        compose.onAllNodes(chips)[CustodyWorkspace.AMMUNITION.ordinal].performScrollTo().performClick()
        waitFor("제1사격장 · 보관 12발")
    }

    private var conscrypt: Provider? = null
    /**
     * Stays 0 when no Conscrypt provider was found, and is then unused.
     */
    private var conscryptAt = 0

    @After
    fun stop() {
        scenario?.close()
        if (::stub.isInitialized) stub.close()
        // Reinstated only when start() removed it.
        conscrypt?.let { Security.insertProviderAt(it, conscryptAt) }
    }

    private fun waitFor(text: String) {
        try {
            compose.waitUntil(30_000) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
        } catch (timeout: androidx.compose.ui.test.ComposeTimeoutException) {
            // On timeout, every text node of the unmerged tree is listed in the failure, so the
            // message shows what the screen had instead.
            val shown = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
                .map { node -> node.config.getOrElse(androidx.compose.ui.semantics.SemanticsProperties.Text) { emptyList() }.joinToString() }
            throw AssertionError("'$text' not shown; shown: $shown", timeout)
        }
    }

    /** Clicks the control once it is enabled: controls stay locked while the panel's work runs. */
    private fun click(text: String, substring: Boolean = true, inDialog: Boolean = false) =
        click(hasText(text, substring = substring), inDialog)

    private fun click(control: androidx.compose.ui.test.SemanticsMatcher, inDialog: Boolean = false) {
        // Enabled and clickable: a locked control matches only once the panel's job ends.
        val matcher = control and isEnabled() and hasClickAction()
        compose.waitUntil(30_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
        if (!inDialog) {
            // Into view in its own list, then in the home's list around the panel.
            compose.onNode(matcher).performScrollTo()
            compose.onAllNodes(hasScrollAction())[0].performScrollToNode(matcher)
        }
        compose.onNode(matcher).performClick()
    }

    private fun type(label: String, value: String) {
        compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextInput(value)
    }

    /**
     * Fills the receive form with a quantity, a reason and a receipt number, then saves the
     * request for approval.
     */
    private fun proposeReceive(quantity: String) {
        type("이번 수량 · 1~1,000발", quantity)
        type("확인 근거·사유", "정기 보급")
        type("입고 증빙 번호", "GR-2026-0042")
        click("입고 승인 요청 저장")
    }

    @Test
    fun receiveApprovedByAnotherPersonShowsInStockCardAndHistoryAfterRefresh() {
        // The receive form must be showing before it is filled.
        waitFor("새 품목·제조 로트 입고")
        proposeReceive("5")
        waitFor("요청을 저장했습니다. 다른 책임자의 승인 후 원장에 반영됩니다.")
        waitFor("책임자 승인 대기")
        val pending = stub.pendingAmmunitionOperations()
        // Saving leaves exactly one pending operation at the stub, not yet applied to the stock.
        assertEquals(1, pending.size)

        stub.approveAmmunitionOperation(pending.single())
        // The refresh button reloads the holder link and the stock after the stub's approval.
        click("↻", substring = false)
        waitFor("현재 담당자 연결과 거점 재고를 확인했습니다.")
        // The 12 rounds seeded in start() plus the approved 5.
        waitFor("제1사격장 · 보관 17발")
        waitFor("원장 반영 완료")
        click("이력 다시 불러오기")
        waitFor("입고 · 5발")
        assertEquals(17, stub.ammunitionStock("LOT-556", "RANGE-1"))
    }

    @Test
    fun aRequestPastItsApprovalDeadlineIsMarkedInTheHistory() {
        proposeReceive("5")
        waitFor("책임자 승인 대기")
        // 25 h is 90,000,000 ms on the stub's clock, which the test expects to be past the
        // request's approval deadline.
        stub.advanceClock(25L * 60 * 60 * 1000)
        click("이력 다시 불러오기")
        waitFor("승인 기한 지남")
    }

    @Test
    fun switchingTheModeClearsQuantityAndReason() {
        type("이번 수량 · 1~1,000발", "5")
        type("확인 근거·사유", "정기 보급")
        // Switching to issue mode must clear both typed values, so no text field still holds them.
        click("불출", substring = false)
        assertTrue(compose.onAllNodes(hasSetTextAction() and hasText("5")).fetchSemanticsNodes().isEmpty())
        assertTrue(compose.onAllNodes(hasSetTextAction() and hasText("정기 보급")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun aLotIsFoundBySearchAndPicked() {
        // A second lot of 30 rounds at the same position; the refresh below loads it into the
        // list.
        stub.addAmmunitionLot("LOT-762", "K200", "7.62mm 예광탄", "L-2026-07", "7.62mm", "RANGE-1", 30)
        click("↻", substring = false)
        waitFor("7.62mm 예광탄")
        type("품목·규격·제조 로트 검색", "L-2026-07")
        // Searching by the new lot's code drops the first lot's row.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("5.56mm 보통탄")).fetchSemanticsNodes().isEmpty() }
        click("7.62mm 예광탄")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("7.62mm 예광탄") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun issueOverStockIsRefusedWithItsMessage() {
        click("불출", substring = false)
        // 13 rounds against a stock of 12: the save is refused with a message, and nothing reaches
        // the stub.
        type("이번 수량 · 1~1,000발", "13")
        type("확인 근거·사유", "야간 사격")
        type("수령 담당자·사대", "3사대 박병장")
        click("불출 승인 요청 저장")
        waitFor("가용 수량을 확인해 주세요.")
        assertTrue(stub.pendingAmmunitionOperations().isEmpty())
    }

    @Test
    fun anIssueFoundBySearchIsOpenedChosenAndItsUseShowsAfterApproval() {
        click("불출", substring = false)
        type("이번 수량 · 1~1,000발", "4")
        type("확인 근거·사유", "야간 사격")
        type("수령 담당자·사대", "3사대 박병장")
        click("불출 승인 요청 저장")
        waitFor("요청을 저장했습니다.")
        // The issue of 4 is approved before it is looked up, so the list has a row to choose.
        stub.approveAmmunitionOperation(stub.pendingAmmunitionOperations().single())

        click("불출 기록 조회·선택")
        // The search field keeps its row; the reload and close buttons stand beneath it.
        val field = compose.onNode(hasSetTextAction() and hasText("수령자·로트·번호 검색")).getBoundsInRoot()
        // The reload button's top must be at or below the search field's bottom.
        assertTrue(compose.onNode(hasContentDescription("최신 불출 조회") and hasClickAction()).getBoundsInRoot().top >= field.bottom)
        // A name that matches no issue comes first and gives the empty-result message; the field
        // is then replaced with the recipient's name.
        type("수령자·로트·번호 검색", "김상병")
        click("불출 검색", substring = false)
        waitFor("검색 조건에 맞는 불출 기록이 없습니다.")
        compose.onNode(hasSetTextAction() and hasText("김상병")).performScrollTo().performTextReplacement("박병장")
        click("불출 검색", substring = false)
        click("불출 선택", substring = false)
        waitFor("불출 상세")
        // Back from the detail, the issue is chosen from the list again.
        click("불출 목록으로")
        click("불출 선택", substring = false)
        click("이 불출 선택")
        // The chosen issue shows 4 rounds not yet accounted for.
        waitFor("선택한 불출 · 3사대 박병장 · 미처리 4발")
        click("사용", substring = false)
        // A use of 3 against that issue; once approved, 4 − 3 leaves 1, which the reopened list
        // shows.
        type("이번 수량 · 1~1,000발", "3")
        type("확인 근거·사유", "사격 훈련 소모")
        click("사용 승인 요청 저장")
        waitFor("요청을 저장했습니다.")
        stub.approveAmmunitionOperation(stub.pendingAmmunitionOperations().single())

        // Choosing closed the list; reopened, it is read again from the server.
        click("불출 기록 조회·선택")
        waitFor("미처리 1발")
    }

    @Test
    fun anOpenCaseHoldsItsLotUntilClosedAndIsFoundBySearchWhereItTakesANoteThatItsRowCounts() {
        stub.addAmmunitionLot("LOT-762", "K200", "7.62mm 예광탄", "L-2026-07", "7.62mm", "RANGE-1", 30)
        // This case counts 11 against the lot's 12, a difference of -1; the second case counts 31
        // against 30, a difference of +1.
        val caseId = stub.openAmmunitionCase("LOT-556", "RANGE-1", 11, "실사 1발 부족")
        stub.openAmmunitionCase("LOT-762", "RANGE-1", 31, "실사 1발 초과")
        click("↻", substring = false)
        waitFor("7.62mm 예광탄")
        click("차이 조사 보기")
        // This substring matches the +1 case's row but not the -1 one, so the wait is for the
        // second lot's case.
        waitFor("차이 1발")
        type("조사 품목·로트·거점·번호 검색", "L-2026-01")
        click("조사 검색", substring = false)
        // Searching by LOT-556's lot code removes the +1 row, and its disappearance shows that the
        // search was applied.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("차이 1발", substring = true)).fetchSemanticsNodes().isEmpty() }
        click("차이 -1발 · 노트 0건")
        waitFor("조사 노트 작성")
        type("조사 노트", "탄피 회수함 확인 중")
        click("원문 보관 후 노트 저장")
        waitFor("조사 노트를 저장하고 원래 영수증을 보관했습니다.")
        waitFor("김사수 · 탄피 회수함 확인 중")
        // The row's note count goes from 0 to 1 after the save.
        waitFor("차이 -1발 · 노트 1건")
        click("조사 상세 닫기")
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("조사 노트 작성")).fetchSemanticsNodes().isEmpty() }

        // While its case is open, the lot is held at its position: a new issue there is refused.
        click("불출", substring = false)
        type("이번 수량 · 1~1,000발", "1")
        type("확인 근거·사유", "야간 사격")
        type("수령 담당자·사대", "3사대 박병장")
        click("불출 승인 요청 저장")
        // The open -1 case on LOT-556 at RANGE-1 refuses the issue, and the stub records no
        // pending operation.
        waitFor("이 거점은 차이 조사 중입니다. 조사 마감 후 다시 요청해 주세요.")
        assertTrue(stub.pendingAmmunitionOperations().isEmpty())

        // Once the approver closes the case, the same issue is accepted.
        stub.resolveAmmunitionCase(caseId)
        click("↻", substring = false)
        // The form still holds the issue typed above, so only the save is clicked after the
        // refresh.
        click("불출 승인 요청 저장")
        waitFor("요청을 저장했습니다.")
        assertEquals(1, stub.pendingAmmunitionOperations().size)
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
        // The count's answer is lost; resent from the kept requests, it shows on the census page.
        stub.loseNextAmmunitionAnswer()
        // The stub drops this send's answer; the retry resends the same kept request rather than a
        // new one.
        click("단위 수량 승인 요청")
        waitFor("서버 응답을 받지 못했습니다.")
        click("원문 재시도", substring = false)
        waitFor("같은 원문으로 다시 전송하고 서버 결과를 보관했습니다.")
        waitFor("단위 1 · 전산 12발 · 승인 대기")
        stub.approveAmmunitionOperation(stub.pendingAmmunitionOperations().single())

        // Closing needs someone other than the person who started the census.
        stub.switchAmmunitionOperator(principalId, "이부사관")
        click("↻", substring = false)
        waitFor("이부사관")
        // Rechecking the holder and census state moves the census to READY_TO_CLOSE under the new
        // operator.
        click("담당자·실사 상태 다시 확인")
        waitFor("실사 READY_TO_CLOSE")
        type("마감·중단 근거", "차이 없음")
        click("전체 실사 마감")
        waitFor("실사 COMPLETE")
    }

    @Test
    fun aCensusAbortAsksBeforeItIsSent() {
        click("새 전체 실사")
        type("전체 실사 시작 사유", "분기 전체 실사")
        click("실사 대상 확인")
        click("이 대상 전체 실사 시작")
        waitFor("실사 CAPTURING")
        // Aborting needs someone other than the person who started the census.
        stub.switchAmmunitionOperator(principalId, "이부사관")
        click("↻", substring = false)
        waitFor("이부사관")
        type("마감·중단 근거", "대상 재지정")
        click("수량 승인 전 실사 중단", substring = false)
        // The abort asks for confirmation in a dialog first; its confirm button is clicked with
        // inDialog, so no list scroll is tried.
        waitFor("수량 승인 전 실사를 중단할까요?")
        click("원문 보관 후 실사 중단", inDialog = true)
        waitFor("실사 ABORTED")
    }

    @Test
    fun pendingRequestIsCancelledAfterItsCommandIsKept() {
        proposeReceive("2")
        waitFor("책임자 승인 대기")
        click("제출 확인", substring = false)
        val approval = isToggleable() and hasAnyAncestor(isDialog())
        // The toggle inside the dialog is the tick that must be set before the cancel is
        // submitted.
        compose.onNode(approval).performClick()
        // Leaving the dialog by back drops the tick: the next cancel asks again.
        (ShadowDialog.getLatestDialog() as ComponentDialog).onBackPressedDispatcher.onBackPressed()
        click("제출 확인", substring = false)
        // Reopened after back, the tick reads off and must be set again.
        compose.onNode(approval).assertIsOff().performClick()
        click("제출", substring = false, inDialog = true)
        waitFor("승인 대기 요청을 취소했습니다. 원문과 취소 영수증은 보관합니다.")
        waitFor("취소 결과 확인·원문 보관됨")
        // The cancelled request leaves no pending operation at the stub.
        assertTrue(stub.pendingAmmunitionOperations().isEmpty())
    }

    @Test
    fun requestWhoseAnswerWasLostIsRecoveredFromTheServer() {
        // The stub drops the answer to the next ammunition request, so the phone cannot tell how
        // the receive ended.
        stub.loseNextAmmunitionAnswer()
        proposeReceive("3")
        waitFor("서버 응답을 받지 못했습니다.")
        waitFor("결과 미확정 · 원문 보관")

        click("확인 완료", substring = false)
        // This check asks the server for the original request's result instead of sending a new
        // one; a single pending operation shows the request was not duplicated.
        click("원래 요청 결과 확인", inDialog = true)
        waitFor("원래 요청의 서버 결과와 저장 영수증을 확인했습니다.")
        waitFor("책임자 승인 대기")
        assertEquals(1, stub.pendingAmmunitionOperations().size)
    }
}
