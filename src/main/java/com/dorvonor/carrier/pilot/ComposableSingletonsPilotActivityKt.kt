/*
 * Holds prebuilt composable lambdas that callers reference instead of creating new ones. One
 * renders PilotScreen, a second runs that first lambda inside PilotWorkspaceTheme, and the rest
 * each emit a single fixed Text. Most of the text lambdas take a RowScope receiver, so they fit
 * slots that expect row content, while two take no receiver.
 */
package com.dorvonor.carrier.pilot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsPilotActivityKt {
    internal val `lambda--855941277`: @Composable () -> Unit = { PilotScreen() }

    /**
     * Calls the field above when invoked instead of repeating PilotScreen(), so changing that
     * lambda also changes what this themed entry draws.
     */
    internal val `lambda--1124786238`: @Composable () -> Unit = {
        PilotWorkspaceTheme {
            `lambda--855941277`()
        }
    }

    internal val `lambda--1226314331`: @Composable RowScope.() -> Unit = {
        Text(text = "\ubc30\uc1a1 \ud654\uba74\uc73c\ub85c \uc774\ub3d9")
    }

    internal val `lambda-1886647983`: @Composable RowScope.() -> Unit = {
        Text(text = "\uc571 \uc5c5\ub370\uc774\ud2b8 \ud655\uc778")
    }

    internal val `lambda-1645451944`: @Composable RowScope.() -> Unit = {
        Text(text = "\uD734\uB300\uD3F0 \uC704\uCE58 \uC124\uC815")
    }

    internal val `lambda-190624624`: @Composable RowScope.() -> Unit = {
        Text(text = "\uc644\ub8cc\ud55c \uc6b4\ud589 GPS \ub0b4\ubcf4\ub0b4\uae30 \u00b7 GPX")
    }

    /**
     * Unlike most entries here this has no RowScope receiver, so it cannot be passed where row
     * content is required.
     */
    internal val `lambda-30367258`: @Composable () -> Unit = {
        Text(text = "\uC5F0\uACB0 \uBC88\uD638 8\uC790\uB9AC")
    }

    internal val `lambda--716337845`: @Composable RowScope.() -> Unit = {
        Text(text = "\ub2e4\uc74c \ubc30\uc1a1 \uc900\ube44")
    }

    internal val `lambda-1321606123`: @Composable RowScope.() -> Unit = {
        Text(text = "\ucd9c\ubc1c\uc9c0\u00b7\ub3c4\ucc29\uc9c0\uc640 \uacbd\ub85c \uc120\ud0dd")
    }

    internal val `lambda--2134465503`: @Composable RowScope.() -> Unit = {
        Text(text = "\uc815\ud655\ud55c \uc704\uce58\u00b7\uc54c\ub9bc \uad8c\ud55c \ud5c8\uc6a9")
    }

    internal val `lambda--1293491731`: @Composable RowScope.() -> Unit = {
        Text(text = "\uc6d0\ub798 \uc6b4\ud589 GPS \uacc4\uc18d\ud558\uae30")
    }

    internal val `lambda--770038807`: @Composable () -> Unit = {
        Text(text = "\uC2DC\uD5D8\uBC88\uD638 6\uC790\uB9AC")
    }

    internal val `lambda-6158537`: @Composable RowScope.() -> Unit = {
        Text(text = "GPS를 켜지 않고 남은 기록 전송")
    }

    internal val `lambda--2012949364`: @Composable RowScope.() -> Unit = {
        Text(text = "배송 기록과 GPS 파일 확인")
    }

    /**
     * This is the only label here with an explicit color. It uses the theme's error color, while
     * every other Text takes the surrounding default.
     */
    internal val `lambda--1439506855`: @Composable RowScope.() -> Unit = {
        Text(
            text = "위치 공유 즉시 중지",
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val `lambda--1746594774`: @Composable RowScope.() -> Unit = {
        Text(text = "GPS \uacf5\uc720 \uc0c1\ud0dc \u00b7 \uc5f0\uacb0 \uc124\uc815")
    }
}
