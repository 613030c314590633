/*
 * Shows a paged usage guide chosen by device role. Delivery devices start in a custody mode that
 * hands over to CustodyLessonDialog. Leaving that mode shows the step dialog. The step dialog
 * pages through a fixed list of GuideStep entries, with a counter, a segmented progress bar,
 * scrollable step text and previous/next buttons. Delivery devices also get a toggle between the
 * two modes. Mode and step index are kept with rememberSaveable keyed on role, so they survive
 * configuration changes and reset when the role changes. The scroll position returns to the top on
 * every step change.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.dorvonor.carrier.domain.DeviceRole

/**
 * Close-button content for the guide header.
 */
@Composable
internal fun RowScope.usageGuideCloseLabel() {
    Text("닫기")
}

/**
 * Content of the back button in the bottom navigation row.
 */
@Composable
internal fun RowScope.usageGuidePreviousLabel() {
    Text("이전")
}

/**
 * onDismiss is called by the close button, by the dialog's own dismiss request and by the primary
 * button on the last step.
 */
@Composable
fun UsageGuideDialog(role: DeviceRole, onDismiss: () -> Unit) {
    // Delivery devices open on the assigned-box lesson first; the step guide is shown after switching away.
    val custodyMode = rememberSaveable(role) { mutableStateOf(role == DeviceRole.DELIVERY) }

    // Only DELIVERY starts with custodyMode true, and the role check keeps any other role on the
    // step guide. Because of the early return, stepIndex is not part of composition in custody
    // mode, so coming back to the guide starts again from the first step.
    if (custodyMode.value && role == DeviceRole.DELIVERY) {
        // onDirectGuide flips the saved flag, and the next recomposition falls through to the step
        // dialog.
        CustodyLessonDialog(onDismiss, onDirectGuide = { custodyMode.value = false })
        return
    }

    val steps = if (role == DeviceRole.DELIVERY) deliveryGuide else stationGuide
    val stepIndex = rememberSaveable(role) { mutableIntStateOf(0) }
    // The index always stays within 0..lastIndex. Back is disabled at 0, and next on the last step
    // dismisses instead of incrementing.
    val step = steps[stepIndex.intValue]
    val scroll = rememberScrollState()
    // Keyed on the index, so each new step opens scrolled to the top rather than where the
    // previous one was left.
    LaunchedEffect(stepIndex.intValue) { scroll.scrollTo(0) }
    Dialog(onDismissRequest = onDismiss) {
        CarrierTheme {
            Card(
                shape = RoundedCornerShape(26.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(
                    Modifier.padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The counter is one-based: index 2 of the six delivery steps reads "3/6".
                        Text(
                            "사용 안내 · ${stepIndex.intValue + 1}/${steps.size}",
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                        )
                        TextButton(onClick = onDismiss) { usageGuideCloseLabel() }
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(5.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // One equal-width segment per step, filled up to and including the current
                        // one. At index 1 of the four station steps, the first two are primary and
                        // the last two surfaceVariant.
                        steps.indices.forEach { index ->
                            Box(
                                Modifier
                                    .weight(1f)
                                    .height(4.dp)
                                    .background(
                                        if (index <= stepIndex.intValue) {
                                            MaterialTheme.colorScheme.primary
                                        } else {
                                            MaterialTheme.colorScheme.surfaceVariant
                                        },
                                        RoundedCornerShape(8.dp),
                                    ),
                            )
                        }
                    }
                    // While this row is visible, custodyMode is false, so the first button reads
                    // as selected. Pressing the second sets custodyMode to true, and the early
                    // return above replaces this dialog with the custody lesson.
                    if (role == DeviceRole.DELIVERY) {
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Resetting to 0 keeps a mode switch from landing mid-way through the
                            // steps.
                            TextButton(onClick = {
                                custodyMode.value = false
                                stepIndex.intValue = 0
                            }) {
                                Text(
                                    if (!custodyMode.value) {
                                        "일반 배송 · 선택됨"
                                    } else {
                                        "일반 배송"
                                    },
                                )
                            }
                            TextButton(onClick = {
                                custodyMode.value = true
                                stepIndex.intValue = 0
                            }) {
                                Text(
                                    if (custodyMode.value) {
                                        "배정 상자 · 선택됨"
                                    } else {
                                        "배정 상자 인수"
                                    },
                                )
                            }
                        }
                    }

                    // The weight with fill = false lets this column shrink and scroll when a
                    // step's text is long, keeping the header and navigation buttons on screen. It
                    // does not stretch the card when the text is short.
                    Column(
                        Modifier
                            .weight(1f, fill = false)
                            .verticalScroll(scroll),
                        verticalArrangement = Arrangement.spacedBy(18.dp),
                    ) {
                        Text(
                            step.title,
                            style = MaterialTheme.typography.headlineSmall,
                            fontWeight = FontWeight.Bold,
                        )
                        Text(
                            step.instruction,
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // Highlighted box stating the result that marks the step as done.
                        Card(
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            ),
                        ) {
                            Column(
                                Modifier.padding(14.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                            ) {
                                Text(
                                    "여기까지 되면 성공",
                                    color = MaterialTheme.colorScheme.primary,
                                    fontWeight = FontWeight.Bold,
                                )
                                Text(step.success)
                            }
                        }
                    // Recovery hint shown in smaller, muted text under the success box.
                    Text(
                            step.recovery,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Disabled on the first step, so the index cannot go below zero.
                        TextButton(
                            onClick = { stepIndex.intValue -= 1 },
                            enabled = stepIndex.intValue > 0,
                        ) { usageGuidePreviousLabel() }
                        // On the last step this closes the guide instead of advancing, and its
                        // label changes to match.
                        Button(onClick = {
                            if (stepIndex.intValue == steps.lastIndex) onDismiss() else stepIndex.intValue += 1
                        }) {
                            Text(if (stepIndex.intValue == steps.lastIndex) "사용 시작하기" else "다음")
                        }
                    }
                }
            }
        }
    }
}

/**
 * Six pages for DELIVERY devices, shown in list order. Adding or removing an entry changes the
 * counter and the number of progress segments automatically.
 */
private val deliveryGuide = listOf(
    GuideStep(
        "이 휴대폰을 연결하세요",
        "‘이 휴대폰 승인 요청’을 누르고 관리자에게 관제 화면의 ‘단말 승인’을 확인해 달라고 알려 주세요. 기본 서버 주소는 그대로 사용할 수 있습니다.",
        "승인되면 접속키가 자동 저장되고 배송지 목록을 불러옵니다.",
        "인터넷이 끊겨도 앱을 다시 열면 요청 확인을 이어갑니다. 만료·거절 안내가 나오면 원인을 확인하고 다시 요청하세요.",
    ),
    GuideStep(
        "배송지와 물품을 정하세요",
        "등록 배송지를 찾아 선택하거나 지도에서 도착 지점을 찍으세요. 실제 전달할 물품 이름, 작은 박스 기준 수량과 단위를 입력합니다.",
        "배송지 이름과 물품 정보가 출발 전 요약에 표시됩니다.",
        "QR로 인계할 곳은 거점 단말이 등록되어 있어야 합니다. 처음 가는 납품처라면 담당자가 ‘거점 QR 단말’로 먼저 등록하고 목록에서 선택하세요.",
    ),
    GuideStep(
        "출발할 때 위치 공유를 켜세요",
        "‘배송 시작 · 위치 공유’를 누르고 정밀 위치와 알림을 허용하세요. 배송 중에는 다른 앱을 사용해도 위치 공유가 이어집니다.",
        "지도에 현재 위치가 표시되고 ‘마지막 서버 확인’ 시각이 갱신됩니다.",
        "위치가 잡히지 않으면 휴대폰 위치 기능을 켜고 실외에서 확인하세요. 근사 위치만 허용했으면 앱 권한 설정에서 정밀 위치로 바꿔 주세요.",
    ),
    GuideStep(
        "도착하면 QR로 인계를 확인하세요",
        "도착 반경에 들어오면 화면 상단에 도착 안내가 뜹니다. 납품처 단말에 표시된 현재 QR을 스캔하고, 실제 물품을 전달한 뒤 ‘물품 전달 완료’를 누르세요.",
        "서버 확인 뒤 ‘배송 완료’로 바뀌고 관제에도 완료 알림이 전달됩니다.",
        "위치가 오래됐거나 QR이 만료되면 잠시 기다린 뒤 새 QR을 다시 스캔하세요. 근처를 지나가는 것만으로 물품 인계가 완료되지는 않습니다.",
    ),
    GuideStep(
        "끊겨도 확인할 수 있어요",
        "통신이 끊기면 위치 기록은 휴대폰에 임시 보관되고 인터넷 복구 후 전송됩니다. ‘서버 동기화’에서 대기 건수와 마지막 확인 시각을 볼 수 있습니다.",
        "배송이 끝나거나 ‘즉시 추적 종료’를 누르면 위치 공유가 멈춥니다.",
        "화면이 꺼질 때 자주 중단되면 ‘권한·배터리 진단’에서 설정을 확인하세요. 상단 ‘사용 안내’에서 이 설명을 언제든 다시 볼 수 있습니다.",
    ),
    GuideStep(
        "중단된 배송은 그대로 이어가세요",
        "앱이 종료됐다면 ‘이전 배송 이어서 확인’에서 목적지와 물품을 확인하고 ‘원래 배송 계속하기’를 누르세요. 새 배송을 만들 필요가 없습니다.",
        "기존 완료·QR·미전송 기록을 확인한 뒤에만 GPS를 다시 켭니다. 이미 완료된 배송은 재개하지 않습니다.",
        "인증 유효 시간이 지났다면 현재 위치 동기화 후 거점의 새 QR을 촬영하세요. 승인이 끊겼거나 기록 대사가 필요하면 요청을 보존한 채 안내합니다. 앱 데이터를 지우지 마세요.",
    ),
)

/**
 * Four pages used for every role other than DELIVERY.
 */
private val stationGuide = listOf(
    GuideStep(
        "납품처에 둔 단말인가요?",
        "이 역할은 납품처에서 운반자에게 도착 인증 QR을 보여 주는 용도입니다. 물품을 운반하며 이동할 휴대폰은 ‘배송용 단말’을 선택하세요.",
        "등록 후에는 이 거점의 QR 전용 화면이 열립니다.",
        "잘못 선택했다면 ‘역할 변경’을 눌러 다시 선택할 수 있습니다.",
    ),
    GuideStep(
        "거점 위치를 등록하세요",
        "관리자가 안내한 거점 등록 코드를 입력하세요. 기존 사격장을 선택하거나 ‘임의 위치’에서 납품처 이름과 지도 핀을 지정합니다.",
        "등록을 마치면 배송 단말의 서버 배송지 목록에도 거점이 나타납니다.",
        "핀은 실제 물품을 인계할 곳에 찍어 주세요. 등록 코드는 관제 로그인 비밀번호와 다른 값입니다.",
    ),
    GuideStep(
        "현재 QR을 보여 주세요",
        "단말을 인터넷에 연결하고 QR 화면을 열어 두세요. QR은 60초마다 자동으로 바뀝니다. 운반자는 배송 앱에서 이 QR을 스캔합니다.",
        "QR 아래 거점 이름과 갱신 상태를 확인할 수 있습니다.",
        "연결이 끊기거나 QR이 만료되면 이전 QR을 숨깁니다. 인터넷 복구 후 새 QR이 나타나는지 확인하세요.",
    ),
    GuideStep(
        "물품 인계까지 확인하세요",
        "QR 스캔 뒤 실제 물품을 인계합니다. 운반자가 자신의 앱에서 ‘물품 전달 완료’를 누르면 서버에서 배송 완료를 확정합니다.",
        "관제 사이트에서 도착과 배송 완료를 각각 확인할 수 있습니다.",
        "단말을 다른 납품처로 옮길 때는 기존 위치로 QR을 띄우지 말고 ‘다시 등록’으로 위치를 바꿔 주세요.",
    ),
)
