/*
 * Groups the colors and dimensions used to draw a card: fill, stroke, shadow, content and corners.
 */
package xyz.belrolor.app.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

data class CardTokens(
    val container: Color,
    val stroke: Color,
    val strokeWidth: Dp,
    val shadowColor: Color,
    val shadowElevation: Dp,
    val content: Color,
    val cornerRadius: Dp,
)
