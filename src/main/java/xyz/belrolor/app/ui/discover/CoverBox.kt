package xyz.belrolor.app.ui.discover

/** A cover's render box in dp. */
data class CoverBox(val widthDp: Double, val heightDp: Double)
