/*
 * Lists four font size choices, each pairing a display label with a scale factor, where Standard's
 * factor is 1.0.
 */
package xyz.belrolor.app.ui.theme

enum class FontSizeOption(val label: String, val scale: Float) {
    Small("小", 0.92f),
    Standard("标准", 1.0f),
    Large("大", 1.15f),
    ExtraLarge("特大", 1.32f),
}
