package xyz.belrolor.app.ui.splash

import androidx.compose.ui.graphics.Color

/** 径向光晕配置。 */
data class SplashGlow(
    val color: Color,
    val peakAlpha: Float,
    val centerFx: Float,
    val centerFy: Float,
    val radiusOfHeight: Float,
    val falloff: List<Pair<Float, Float>>,
)
