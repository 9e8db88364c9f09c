/*
 * Holds one shared lambda for a lazy list item, which draws DailyBanner padded below by
 * Spacing.lg.
 */
package xyz.belrolor.app.ui.daily

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import xyz.belrolor.app.ui.theme.Spacing

internal object DailyScreenSingletons {
  // List item that shows the daily banner.
  internal val bannerItem: @Composable LazyItemScope.() -> Unit = {
    DailyBanner(Modifier.padding(bottom = Spacing.lg))
  }
}
