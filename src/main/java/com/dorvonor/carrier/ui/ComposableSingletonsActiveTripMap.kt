package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Object vals are created once, so every recomposition reuses the same label lambda.
 */
object `ComposableSingletons$ActiveTripMapKt` {
    internal val `lambda$531293499`: @Composable RowScope.() -> Unit = {
        Text(text = "지도 크게 보기")
    }

    internal val `lambda$_1509264949`: @Composable RowScope.() -> Unit = {
        Text(text = "지도 닫기")
    }

    internal val `lambda$_1443473826`: @Composable RowScope.() -> Unit = {
        Text(text = "지도 다시 불러오기")
    }

    /**
     * Fullwidth ＋ here and U+2212 − below, not ASCII; text matching must use them.
     */
    internal val `lambda$381268895`: @Composable RowScope.() -> Unit = {
        Text(text = "＋ 확대")
    }

    internal val `lambda$_1057848760`: @Composable RowScope.() -> Unit = {
        Text(text = "− 축소")
    }

    internal val `lambda$1316264712`: @Composable RowScope.() -> Unit = {
        Text(text = "전체 보기")
    }
}
