/*
 * Holds ready-made composable lambdas that each emit fixed Korean UI text. They are kept as vals
 * of one object, so every caller reuses the same function instance instead of building a new
 * lambda on each composition. The receiver type of each val decides where it fits: RowScope ones
 * match row-scoped slots such as Material3 button content, LazyItemScope ones match lazy list item
 * content, and plain ones match slots without a receiver. None of them take parameters or read
 * state other than the theme, so they share no mutable state and need no call order.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Compose runtime cache for lambdas that do not capture composition state.
 */
internal object ComposableSingletons {
    /**
     * The RowScope receiver is there only so the type matches row-scoped content slots; the body
     * does not use the scope.
     */
    internal val outlinedCancelLabel: @Composable RowScope.() -> Unit = {
                Text("재개 취소 · 위치 공유하지 않기")
            }

    internal val prevDeliveryRecoveryLabel: @Composable RowScope.() -> Unit = {
        Text("이전 배송 복구 열기")
    }

    /**
     * Delegates to SectionTitle, so this item's look comes from that function rather than from
     * this object.
     */
    internal val permissionDiagnosisTitle: @Composable LazyItemScope.() -> Unit = {
            SectionTitle("권한·배터리 진단")
    }

    /**
     * Theme colors and typography are read each time the lambda is composed, so the text follows
     * the current MaterialTheme even though the lambda is created only once. The spacers put 20 dp
     * above and 24 dp below the text, all inside the same list item.
     */
    internal val personalInfoNotice: @Composable LazyItemScope.() -> Unit = {
            Spacer(Modifier.height(20.dp))
            Text(
                "개인정보 원칙: 운반자가 선택한 활성 운송 세션 동안만 위치를 수집합니다." +
                    " 종료 시 위치 구독과 15초 전송 타이머를 즉시 해제합니다.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(24.dp))
    }

    /**
     * Unlike most labels here, this one sets its own padding (8 dp horizontal, 4 dp vertical),
     * medium font weight and labelMedium style, so the slot it is passed to does not control
     * those.
     */
    internal val deliveryUnitLabel: @Composable () -> Unit = {
                    Text(
                        "배송 단말",
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        style = MaterialTheme.typography.labelMedium
                    )
                }

    internal val useGuideLabel: @Composable RowScope.() -> Unit = {
                Text("사용 안내")
            }

    internal val changeRoleLabel: @Composable RowScope.() -> Unit = {
                Text("역할 변경")
            }

    internal val startOverLabel: @Composable RowScope.() -> Unit = {
                Text("처음부터 따라 하기")
            }

    internal val recheckApprovalLabel: @Composable RowScope.() -> Unit = {
                Text("승인 상태 다시 확인")
            }

    internal val stopApprovalCheckLabel: @Composable RowScope.() -> Unit = {
                Text("승인 확인 중단 · 서버 주소 수정")
            }

    internal val serverAddressLabel: @Composable () -> Unit = {
                    Text("서버 주소")
                }

    internal val defaultServerNotice: @Composable () -> Unit = {
                Text("기본 관제 서버가 입력되어 있습니다. 회사 안내가 있을 때만 변경하세요.")
            }

    internal val recoveryTokenLabel: @Composable () -> Unit = {
                Text("복구용 접속 토큰")
            }

    internal val autoApprovalNotice: @Composable () -> Unit = {
                Text("자동 승인을 사용할 수 없을 때만 관리자가 안내한 값을 입력하세요.")
            }

    internal val requestReapprovalLabel: @Composable RowScope.() -> Unit = {
                Text("이 휴대폰 다시 승인 요청")
            }

    internal val searchByDestinationName: @Composable () -> Unit = {
                            Text("배송지 이름으로 검색")
                        }

    internal val destinationNameLabel: @Composable () -> Unit = {
                        Text("도착지 이름")
                    }

    internal val arrivalRadiusLabel: @Composable () -> Unit = {
                        Text("도착 반경 (m)")
                    }

    /**
     * Only displays the range as text; no bounds on the radius value are checked in this lambda.
     */
    internal val arrivalRadiusRange: @Composable () -> Unit = {
                                Text("10~5,000m")
                            }

    internal val pinCurrentLocationLabel: @Composable RowScope.() -> Unit = {
                    Text("내 현재 위치에 핀 놓기")
                }

    internal val itemDescriptionLabel: @Composable () -> Unit = {
                    Text("물품 설명")
                }

    internal val quantityLabel: @Composable () -> Unit = {
                            Text("수량 (선택)")
                        }

    internal val unitLabel: @Composable () -> Unit = {
                            Text("단위")
                        }

    internal val saveServerSettingsLabel: @Composable RowScope.() -> Unit = {
                Text("서버·도착지·물품 설정 저장")
            }

    internal val recheckPreviousQrLabel: @Composable RowScope.() -> Unit = {
                    Text("이전 QR 인증 다시 확인")
                }

    internal val debugQrTokenLabel: @Composable () -> Unit = {
                        Text("DEBUG 전용 QR 토큰")
                    }

    /**
     * The text states that release builds hide it, but nothing in this lambda checks the build
     * type.
     */
    internal val releaseApkHiddenNotice: @Composable () -> Unit = {
                            Text("Release APK에는 표시되지 않습니다.")
                        }

    internal val testTokenVerifyLabel: @Composable RowScope.() -> Unit = {
                                Text("테스트 토큰 서버 검증")
                            }

    internal val itemDeliveredLabel: @Composable RowScope.() -> Unit = {
                    Text("물품 전달 완료")
                }

    internal val startDeliveryLabel: @Composable RowScope.() -> Unit = {
                    Text("배송 시작 · 위치 공유")
                }

    internal val retrySyncLabel: @Composable RowScope.() -> Unit = {
                    Text("동기화 다시 시도")
                }

    /**
     * Like the two labels after it, this only emits text and performs no navigation or settings
     * action itself.
     */
    internal val openAppPermissionLabel: @Composable RowScope.() -> Unit = {
                Text("앱 권한 설정 열기")
            }

    internal val openDeviceLocationLabel: @Composable RowScope.() -> Unit = {
                Text("단말 위치 설정 열기")
            }

    internal val openBatteryOptimizationLabel: @Composable RowScope.() -> Unit = {
                Text("배터리 최적화 목록 열기")
            }
}
