/*
 * Bundles a bar's surface tint, alpha, frost mix and backdrop colors.
 */
package xyz.belrolor.app.ui.theme

internal data class BarGlass(
    val light: Boolean,
    val surface: Rgb,
    val surfaceAlpha: Double,
    val frostMix: Double,
    val page: Rgb,
    val ink: Rgb,
    val photo: Rgb,
)
