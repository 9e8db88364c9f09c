/*
 * Getters read MaterialTheme.colorScheme on each access, so they must be called from composable
 * code and follow the active scheme.
 */
package xyz.belrolor.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Text inks of the active scheme: main text and muted (secondary) text. */
object BelrolorColors {
    val Foreground: Color
        @Composable get() = MaterialTheme.colorScheme.onSurface
    val MutedForeground: Color
        @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant
}
