/*
 * Supplies the retry button label: a RowScope composable passing Chinese and English text to pick.
 */
package xyz.belrolor.app.ui.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import xyz.belrolor.app.i18n.pick

internal val retryButtonText: @Composable (RowScope.() -> Unit) = { Text(pick("重试", "Retry")) }
