/*
 * Defines the app's light and dark Material 3 colour schemes, filling every role of `ColorScheme`
 * from shared palette values and a few literal colours. Each `on…` colour is the content colour
 * for its matching base or container role. The two schemes mirror each other: the primary shade of
 * one is the inverse primary of the other, and page and ink colours trade places for the inverse
 * surface.
 */
package xyz.belrolor.app.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

/**
 * The light scheme uses `bluePrimary` as primary and the lighter blue as its inverse. The
 * secondary, tertiary and variant containers all share `tintLight`. `surfaceBright` and
 * `surfaceContainerLowest` are both pure white, and the container roles darken from Lowest to
 * Highest.
 */
val belrolorLightColors = ColorScheme(
    primary = bluePrimary,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFDCE9FF),
    onPrimaryContainer = Color(0xFF052A52),
    inversePrimary = bluePrimaryLight,
    secondary = inkMidLight,
    onSecondary = Color.White,
    secondaryContainer = tintLight,
    onSecondaryContainer = inkLight,
    tertiary = bluePrimaryDark,
    onTertiary = Color.White,
    tertiaryContainer = tintLight,
    onTertiaryContainer = inkLight,
    background = pageLight,
    onBackground = inkLight,
    surface = pageLight,
    onSurface = inkLight,
    surfaceVariant = tintLight,
    onSurfaceVariant = inkMidLight,
    surfaceTint = bluePrimary,
    inverseSurface = inkLight,
    inverseOnSurface = pageLight,
    surfaceBright = Color(0xFFFFFFFF),
    surfaceDim = tintLight,
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = paperLight,
    surfaceContainer = tintLight,
    surfaceContainerHigh = Color(0xFFE2E9F4),
    surfaceContainerHighest = Color(0xFFD9E2EF),
    outline = inkLowLight,
    outlineVariant = groupLineLight,
    scrim = Color.Black,
    error = majorLight,
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002)
)

/**
 * The dark scheme uses the light blue as primary, unlike the light scheme. Tertiary repeats the
 * secondary `inkMidDark` rather than a blue. The container roles lighten from near-black Lowest to
 * Highest, with `tintDark` at High.
 */
val belrolorDarkColors = ColorScheme(
    primary = bluePrimaryLight,
    onPrimary = Color(0xFF00294D),
    primaryContainer = Color(0xFF0E3E77),
    onPrimaryContainer = Color(0xFFD6E7FF),
    inversePrimary = bluePrimary,
    secondary = inkMidDark,
    onSecondary = pageDark,
    secondaryContainer = tintDark,
    onSecondaryContainer = inkDark,
    tertiary = inkMidDark,
    onTertiary = pageDark,
    tertiaryContainer = tintDark,
    onTertiaryContainer = inkDark,
    background = pageDark,
    onBackground = inkDark,
    surface = pageDark,
    onSurface = inkDark,
    surfaceVariant = tintDark,
    onSurfaceVariant = inkMidDark,
    surfaceTint = bluePrimaryLight,
    inverseSurface = inkDark,
    inverseOnSurface = pageDark,
    surfaceBright = Color(0xFF2B3A56),
    surfaceDim = Color(0xFF0E1626),
    surfaceContainerLowest = Color(0xFF050B18),
    surfaceContainerLow = Color(0xFF0E1626),
    surfaceContainer = Color(0xFF131C2E),
    surfaceContainerHigh = tintDark,
    surfaceContainerHighest = Color(0xFF24314C),
    outline = inkLowDark,
    outlineVariant = groupLineDark,
    scrim = Color.Black,
    error = majorDark,
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF93000A),
    onErrorContainer = Color(0xFFFFDAD6)
)
