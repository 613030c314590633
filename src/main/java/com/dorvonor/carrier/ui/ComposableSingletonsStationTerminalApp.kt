/*
 * Holds composable lambdas that draw fixed Korean text for a station terminal's setup and status
 * screens: field labels, notes, a location header and button captions. Each is a top-level val, so
 * one lambda instance is shared by every slot that uses it. The receiver type decides where each
 * can be called: plain ones fit any text slot, RowScope ones fit button content, and the
 * LazyItemScope one runs only inside a lazy list item.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal val serverAddressLabel: @Composable () -> Unit = @Composable { Text("서버 주소") }

internal val registrationCodeLabel: @Composable () -> Unit = @Composable { Text("거점 등록 코드") }

/**
 * Says the registration code is not kept after a successful registration but exchanged once for
 * credentials tied to this terminal.
 */
internal val registrationCodeNote: @Composable () -> Unit =
    @Composable {
        Text(
            "등록 성공 후 등록 코드는 저장하지 않고, 이 단말 전용 인증 정보로 " +
                "한 번만 교환합니다.",
        )
    }

internal val terminalNameLabel: @Composable () -> Unit = @Composable { Text("단말 이름 (선택)") }

internal val stationLocationHeader_LazyItemScope: @Composable LazyItemScope.() -> Unit =
    @Composable {
        Text(
            text = "거점 위치",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Black,
        )
        // Tells users that the fixed ranges use the server's reference location, while other sites
        // should choose the custom location option.
        Text(
            text = "전국 15개 사격장은 서버의 기준 위치를 사용합니다. 다른 납품처는 ‘임의 위치’를 선택하세요.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

internal val customStationNameLabel: @Composable () -> Unit = @Composable { Text("임의 거점 이름") }

internal val arrivalRadiusLabel: @Composable () -> Unit = @Composable { Text("도착 반경 (m)") }

internal val reRegisterPrompt: @Composable () -> Unit = @Composable { Text("거점 단말을 다시 등록할까요?") }

/**
 * Warns that local credentials are cleared first, and the server's old credentials are replaced
 * only once the new registration succeeds.
 */
internal val reRegisterNote: @Composable () -> Unit =
    @Composable {
        Text(
            "이 단말에 저장된 인증 정보를 지우고 등록 코드부터 다시 설정합니다. " +
                "서버의 기존 단말 인증 정보는 새 등록이 성공할 때 교체됩니다.",
        )
    }

internal val clearAndReRegisterButton: @Composable RowScope.() -> Unit =
    @Composable { Text("이 단말에서 지우고 재등록") }

internal val cancelButton: @Composable RowScope.() -> Unit = @Composable { Text("취소") }

internal val reconnectNowButton: @Composable RowScope.() -> Unit = @Composable { Text("지금 다시 연결") }

internal val relocateOrReRegisterButton: @Composable RowScope.() -> Unit =
    @Composable { Text("거점 위치 또는 단말 다시 등록") }

internal val usageGuideLabel: @Composable RowScope.() -> Unit = @Composable { Text("사용 안내") }

internal val changeRoleButton: @Composable RowScope.() -> Unit = @Composable { Text("역할 변경") }
