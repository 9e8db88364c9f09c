package xyz.belrolor.app.ui.theme

/** Minimal RGB triple with channels in [0,1]. */
data class Rgb(val r: Double, val g: Double, val b: Double)
