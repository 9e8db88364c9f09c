/*
 * Holds one composable lambda, created once with the object, so RowScope slots reuse the same
 * retry label.
 */
package xyz.belrolor.app.ui.calendar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import xyz.belrolor.app.i18n.pick

object CalendarScreenSingletons {
  /**
   * Renders whichever string pick returns from its zh and en arguments.
   */
  internal val retryLabel: @Composable RowScope.() -> Unit = {
    Text(pick(zh = "重试", en = "Retry"))
  }
}
