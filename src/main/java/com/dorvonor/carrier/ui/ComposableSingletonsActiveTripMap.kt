/*
 * Map button labels are stored as fixed `Text` lambdas in object fields, so each is built once and
 * every caller reuses the same instance.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ComposableSingletonsActiveTripMap {
    /**
     * The `RowScope` receiver matches slots typed `RowScope.() -> Unit`, such as a Material3
     * `Button`'s content; the labels themselves never use the scope.
     */
    internal val enlargeMapLabel: @Composable RowScope.() -> Unit = {
        Text(text = "지도 크게 보기")
    }

    internal val closeMapLabel: @Composable RowScope.() -> Unit = {
        Text(text = "지도 닫기")
    }

    internal val reloadMapLabel: @Composable RowScope.() -> Unit = {
        Text(text = "지도 다시 불러오기")
    }

    internal val zoomInLabel: @Composable RowScope.() -> Unit = {
        Text(text = "＋ 확대")
    }

    internal val zoomOutLabel: @Composable RowScope.() -> Unit = {
        Text(text = "− 축소")
    }

    internal val showWholeRouteLabel: @Composable RowScope.() -> Unit = {
        Text(text = "전체 보기")
    }
}
