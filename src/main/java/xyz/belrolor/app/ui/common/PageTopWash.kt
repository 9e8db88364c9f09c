package xyz.belrolor.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import xyz.belrolor.app.ui.theme.glowNews
import xyz.belrolor.app.ui.theme.glowSettings

/**
 * A faint two-glow wash over the top 55% of a page — behind the content.
 *
 * Takes [modifier] and passes it straight through to the wrapper, so the wash fills exactly what
 * the caller's size modifier dictates. The band is a fraction of the page height, so pages of any
 * height wash the same share of the screen.
 */
@Composable
fun PageTopWash(modifier: Modifier) {
    // The band's height is a share of the available height, so it needs the constraints.
    BoxWithConstraints(modifier) {
        val height = maxHeight * 0.55f
        Box(
            Modifier
                .fillMaxWidth()
                .height(height)
                .background(
                    Brush.verticalGradient(
                        0f to glowNews.copy(alpha = 0.16f),
                        0.45f to glowSettings.copy(alpha = 0.16f * 0.55f),
                        1f to glowNews.copy(alpha = 0f),
                    ),
                ),
        )
    }
}
