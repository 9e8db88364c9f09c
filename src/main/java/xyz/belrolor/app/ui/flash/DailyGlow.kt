package xyz.belrolor.app.ui.flash

import androidx.compose.ui.graphics.Color

/**
 * 日报光晕配色:色相、峰值透明度、圆心位置、半径(占高度的比例)与径向衰减各档。
 */
data class DailyGlow(
    val hue: Color,
    val peakAlpha: Float,
    val centerFx: Float,
    val centerFy: Float,
    val radiusOfHeight: Float,
    val falloff: List<Pair<Float, Float>>,
)
