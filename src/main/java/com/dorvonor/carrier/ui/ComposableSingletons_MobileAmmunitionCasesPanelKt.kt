/*
 * Holds fixed Compose lambdas that each render one Korean Text label for a cases panel. Because
 * they are vals of an object, each lambda is created once and callers get the same instance on
 * every recomposition.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletons_MobileAmmunitionCasesPanelKt {
    /**
     * Has no receiver, so it fits plain composable slots, unlike the RowScope ones.
     */
    internal val caseSearchLabel: @Composable () -> Unit = {
        Text(text = "조사 품목·로트·거점·번호 검색")
    }

    /**
     * The RowScope receiver lets this go into Row-based content slots; the body never uses it.
     */
    internal val searchCasesLabel: @Composable RowScope.() -> Unit = {
        Text(text = "조사 검색")
    }

    /**
     * Renders exactly the same text as searchCasesLabel, but as a separate instance.
     */
    internal val searchCasesAgainLabel: @Composable RowScope.() -> Unit = {
        Text(text = "조사 검색")
    }

    internal val readLatestCasesLabel: @Composable RowScope.() -> Unit = {
        Text(text = "최신 조사 조회")
    }

    internal val closeCaseDetailLabel: @Composable RowScope.() -> Unit = {
        Text(text = "조사 상세 닫기")
    }

    internal val casesTitle: @Composable () -> Unit = {
        Text(text = "차이 조사")
    }

    internal val searchOriginalIdLabel: @Composable () -> Unit = {
        Text(text = "원래 식별자 검색")
    }

    internal val readLatestNotesLabel: @Composable RowScope.() -> Unit = {
        Text(text = "최신 노트 조회")
    }
}
