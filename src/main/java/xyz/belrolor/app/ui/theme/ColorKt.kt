@file:JvmName("ColorKt")

package xyz.belrolor.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Brand blue. */
val BluePrimary = Color(0xFF0A6AFE)
/**
 * FlashRailInkDark repeats this RGB as a literal, so change the two together.
 */
val BluePrimaryLight = Color(0xFF5BA2FF)
/** Deep blue. */
val BluePrimaryDark = Color(0xFF0850C8)
val BlueBarGlass = Color(0xFF0A45C8)

/**
 * Neutral ramp (#F5F7FB → #0B1428).
 * DarkBg shares the darkest step, so dark surfaces are never pure black.
 */
val Neutral100 = Color(0xFFF5F7FB)
val Neutral200 = Color(0xFFE5E9F3)
val Neutral300 = Color(0xFFC9D1DE)
val Neutral400 = Color(0xFF9AA4BC)
val Neutral500 = Color(0xFF7A869A)
val Neutral600 = Color(0xFF47546E)
val Neutral700 = Color(0xFF0B1428)
// Intermediate neutral steps.
val Neutral050 = Color(0xFFFAFCFE)
val Neutral150 = Color(0xFFEFF2F8)
val Neutral250 = Color(0xFFDFE5EF)

// Dark-surface helpers.
val DarkBg = Color(0xFF0B1428)
val DarkContainer = Color(0xFF131C2E)
val DarkElevated = Color(0xFF182338)
val DarkStroke = Color(0x26FFFFFF) // 15% white
val DarkTextHigh = Color(0xFFF5F7FB)
val DarkTextMid = Color(0xFFB9C4D6)
val DarkTextLow = Color(0xFF7A869A)
val DarkSurfaceLowest = Color(0xFF050B18)
val DarkSurfaceLow = Color(0xFF0A1220)
val DarkSurfaceHigh = Color(0xFF1F2C44)
val DarkSurfaceHighest = Color(0xFF26344E)
val DarkSurfaceBright = Color(0xFF2B3A56)

/** Widget accent glows. */
val GlowNews = Color(0xFF5296FE)
val GlowFlash = Color(0xFF55C0BC)
val GlowDiscover = Color(0xFFEFA975)
val GlowSettings = Color(0xFFA38DFD)
val GoogleBlue = Color(0xFF4285F4)
val GoogleRed = Color(0xFFEA4335)
val GoogleYellow = Color(0xFFFBBC05)
val GoogleGreen = Color(0xFF34A853)

/** Secondary glow stops for calendar and news. */
val GlowCalendar = Color(0xFF5BBE80)
val GlowNewsSecondary = Color(0xFF4CD4FF)

/** Daily wallpaper colors. */
val DailyWashBaseLight = Color(0xFFEAF6FF)
val DailyDotWashLight = Color(0xFF74B0FF)
val DailyNeutralGrey = Color(0xFF7C8794)
/** Daily content ink, light and dark. */
val DailyInkContentLight = Color(0xFF3A4A63)
val DailyInkContentDark = Color(0xFFCFDEF7)

/** Page surfaces and ink levels, light and dark. */
val PageLight = Color(0xFFFFFFFF)
val PaperLight = Color(0xFFF4F6FA)
val PageDark = Color(0xFF0B1220)
/**
 * HairlineLight and GroupLineLight repeat this RGB as literals, so change them together.
 */
val InkLight = Color(0xFF12161C)
val InkMidLight = Color(0xFF4A525E)
val InkLowLight = Color(0xFF98A1AD)
/**
 * HairlineDark and GroupLineDark repeat this RGB as literals, so change them together.
 */
val InkDark = Color(0xFFF5F7FB)
val InkMidDark = Color(0xFFB9C4D6)
val InkLowDark = Color(0xFF7A8698)
/** Flash rail ink: BluePrimary at 40% / BluePrimaryLight at 55% alpha. */
val FlashRailInkLight = Color(0x660A6AFE)
val FlashRailInkDark = Color(0x8C5BA2FF)

val TintLight = Color(0xFFEBF0F9)
val TintDark = Color(0xFF1B2740)
val CardGrayLight = Color(0xFFF0F0F3)
val CardGrayDark = Color(0xFF17181C)
val BarWashBlueLight = Color(0xFFDFEBFF)
val BarWashCyanLight = Color(0xFFE0F7F6)
val BarWashCyanDark = Color(0xFF143048)

/** Hairline / group-line strokes (light): InkLight at 6% / 10%. */
val HairlineLight = Color(0x0F12161C)
val GroupLineLight = Color(0x1A12161C)
/** Dark counterparts: InkDark at 10% / 14%. */
val HairlineDark = Color(0x1AF5F7FB)
val GroupLineDark = Color(0x24F5F7FB)
val MajorLight = Color(0xFFC0343A)
val MajorDark = Color(0xFFFF8A8A)
val TickerUpLight = Color(0xFF0E7A3E)
val TickerUpDark = Color(0xFF43BE7C)
/** Feed badge glyphs. */
val FeedBoltLight = Color(0xFFD9A62E)
val FeedBoltDark = Color(0xFFEFC14F)
val FeedFlameLight = Color(0xFFF2762E)
val FeedFlameDark = Color(0xFFFF8A45)
/** News pick gradient stops. */
val NewsPickFrom = Color(0xFFE8590C)
val NewsPickTo = Color(0xFFF5A623)

/** Bridges Compose colors to the Rgb contrast math. */
fun Color.toRgb(): Rgb = Rgb(red.toDouble(), green.toDouble(), blue.toDouble())

/**
 * Alpha is always 1 here, so a round trip through Rgb drops any transparency.
 */
fun Rgb.toColor(): Color = Color(r.toFloat(), g.toFloat(), b.toFloat())

/**
 * Reads only RGB, so a translucent color measures as if it were opaque.
 */
fun relativeLuminance(color: Color): Double = luminance(color.toRgb())

/**
 * The alpha argument weights fg alone. The fg alpha byte is ignored, and the result is opaque.
 */
fun compositeOver(fg: Color, alpha: Float, bg: Color): Color =
    compositeOver(fg.toRgb(), alpha, bg.toRgb()).toColor()

/**
 * The fg and bg alpha bytes are both ignored, and the result is opaque.
 */
fun contrastFit(fg: Color, bg: Color, target: Double): Color =
    contrastFit(fg.toRgb(), bg.toRgb(), target).toColor()

/** Category icon hues. */
val IconRose = Color(0xFFD6336C)
val IconIndigo = Color(0xFF3B5BDB)
val OnCoverInk = Color(0xFFFFFFFF)

val DividerLight = Color(0xFFE9EDF3)
val DividerDark = Color(0xFF243050)

/**
 * Eight entries. Reordering or resizing changes which color each index gets.
 */
val CalendarCapsulePalette = listOf(
    Color(0xFFbfdbfe),
    Color(0xFFa5f3fc),
    Color(0xFF99f6e4),
    Color(0xFFbbf7d0),
    Color(0xFFfde68a),
    Color(0xFFfed7aa),
    Color(0xFFfbcfe8),
    Color(0xFFddd6fe)
)

/**
 * Also eight entries, and their order fixes each index's color.
 */
val MonogramPalette = listOf(
    Color(0xFFFF92B5),
    Color(0xFFFD9977),
    Color(0xFFCEB159),
    Color(0xFF87C273),
    Color(0xFF00CAB2),
    Color(0xFF00C4E7),
    Color(0xFF7AB7FF),
    Color(0xFFD39FF2)
)

val RiskAmber = Color(0xFFB26A00)
val RiskAmberDark = Color(0xFFFFC866)
val ErrorRed = Color(0xFFBA1A1A)
val ErrorRedDark = Color(0xFFFFB4AB)

val SeverityL2 = Color(0xFFB3261E)
val SeverityL2Dark = Color(0xFFFFB4AB)

/** Hot-rank card gradient stops. */
val HotRankStartLight = Color(0xFFF4511E)
val HotRankEndLight = Color(0xFFC43E00)
val HotRankStartDark = Color(0xFFFFB27A)
val HotRankEndDark = Color(0xFFFF6A2B)
