/*
 * Holds fixed Compose content for an ammunition-issue lookup dialog: two icons plus Korean labels
 * and captions, stored as vals on a singleton so each lambda is created once and reused. Lambdas
 * with a RowScope receiver fit slots that supply a row; the LazyItemScope one renders inside a
 * lazy list. None reads state.
 */
package com.dorvonor.carrier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.dorvonor.carrier.R

object ComposableSingletonsMobileAmmunitionIssuesDialog {
  internal val `lambda-1`: @Composable () -> Unit = @Composable {
    // The contentDescription gives screen readers a label for this refresh icon, reading "latest
    // issue lookup".
    Icon(painter = painterResource(R.drawable.ic_ammunition_refresh), contentDescription = "최신 불출 조회")

  }

  internal val `lambda-2`: @Composable () -> Unit = @Composable {
    Icon(painter = painterResource(R.drawable.ic_workspace_close), contentDescription = "불출 조회 닫기")

  }

  internal val `lambda-3`: @Composable () -> Unit = @Composable {
    Text(text = "수령자·로트·번호 검색")

  }

  internal val `lambda-4`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "불출 검색")

  }

  /**
   * Same label text as lambda-3, kept as its own instance.
   */
  internal val `lambda-5`: @Composable () -> Unit = @Composable {
    Text(text = "수령자·로트·번호 검색")

  }

  internal val `lambda-6`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "검색")

  }

  /**
   * Message shown when no issue records match the search; the 24 dp vertical padding spaces it
   * from neighboring rows.
   */
  internal val `lambda-7`: @Composable LazyItemScope.() -> Unit = @Composable {
    Text(text = "검색 조건에 맞는 불출 기록이 없습니다.", modifier = Modifier.padding(vertical = 24.dp))

  }

  internal val `lambda-8`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "이 불출 선택")

  }

  internal val `lambda-9`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "불출 목록으로")

  }

  internal val `lambda-10`: @Composable () -> Unit = @Composable {
    Text(text = "불출 상세")

  }

  internal val `lambda-11`: @Composable () -> Unit = @Composable {
    Text(text = "불출 식별자 검색")

  }

  /**
   * Captions for stepping back and forward through issue identifiers.
   */
  internal val `lambda-12`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "식별자 이전")

  }

  internal val `lambda-13`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "식별자 다음")

  }
}
