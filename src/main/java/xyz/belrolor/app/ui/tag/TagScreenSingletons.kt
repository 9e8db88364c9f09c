/*
 * Holds a shared composable button-row slot that renders the localized retry label.
 */
package xyz.belrolor.app.ui.tag

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import xyz.belrolor.app.i18n.pick

// 话题页按钮内容：重试文案
object TagScreenSingletons {
    internal val retryLabel: @Composable RowScope.() -> Unit = {
        Text(pick("重试", "Retry"))
    }
}
