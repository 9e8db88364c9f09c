package xyz.belrolor.app.ui.flash

import androidx.compose.ui.graphics.Color

/**
 * 径向渐变的一档色标:位置、色相与透明度。
 */
data class DailyWashStop(val pos: Float, val hue: Color, val alpha: Float)
