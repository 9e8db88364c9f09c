/*
 * Defines the app's fixed palette as top-level Color constants, plus four bridges between Compose
 * Color and the Rgb type used for contrast math. Each literal is 0xAARRGGBB, so the leading byte
 * is alpha: 0xFF entries are opaque, and only the strokes and rail inks are translucent. Each
 * bridge converts its arguments to Rgb, calls the Rgb function of the same name and converts the
 * result back, which is why every result comes out opaque. Several constants share a value with
 * another but are declared apart, so editing one never moves the other.
 */
package xyz.belrolor.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Brand blue. */
val bluePrimary = Color(0xFF0A6AFE)
/**
 * FlashRailInkDark repeats this RGB as a literal, so change the two together.
 */
val bluePrimaryLight = Color(0xFF5BA2FF)
/** Deep blue. */
val bluePrimaryDark = Color(0xFF0850C8)
val blueBarGlass = Color(0xFF0A45C8)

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
/**
 * 0x26 is 38/255 ≈ 0.15, and this is the only dark helper that lets the surface beneath show
 * through.
 */
val DarkStroke = Color(0x26FFFFFF) // 15% white
/**
 * Same value as Neutral100 and inkDark, declared separately.
 */
val DarkTextHigh = Color(0xFFF5F7FB)
/**
 * Same value as inkMidDark; the two are independent constants.
 */
val DarkTextMid = Color(0xFFB9C4D6)
/**
 * Same value as Neutral500, also declared on its own.
 */
val DarkTextLow = Color(0xFF7A869A)
val DarkSurfaceLowest = Color(0xFF050B18)
val DarkSurfaceLow = Color(0xFF0A1220)
val DarkSurfaceHigh = Color(0xFF1F2C44)
val DarkSurfaceHighest = Color(0xFF26344E)
val DarkSurfaceBright = Color(0xFF2B3A56)

/** Widget accent glows. */
val glowNews = Color(0xFF5296FE)
val glowFlash = Color(0xFF55C0BC)
val glowDiscover = Color(0xFFEFA975)
val glowSettings = Color(0xFFA38DFD)
val googleBlue = Color(0xFF4285F4)
val googleRed = Color(0xFFEA4335)
val googleYellow = Color(0xFFFBBC05)
val googleGreen = Color(0xFF34A853)

/** Secondary glow stops for calendar and news. */
val glowCalendar = Color(0xFF5BBE80)
val glowNewsSecondary = Color(0xFF4CD4FF)

/** Daily wallpaper colors. */
val dailyWashBaseLight = Color(0xFFEAF6FF)
val dailyDotWashLight = Color(0xFF74B0FF)
val dailyNeutralGrey = Color(0xFF7C8794)
/** Daily content ink, light and dark. */
val dailyInkContentLight = Color(0xFF3A4A63)
val dailyInkContentDark = Color(0xFFCFDEF7)

/** Page surfaces and ink levels, light and dark. */
val pageLight = Color(0xFFFFFFFF)
val paperLight = Color(0xFFF4F6FA)
val pageDark = Color(0xFF0B1220)
/**
 * HairlineLight and GroupLineLight repeat this RGB as literals, so change them together.
 */
val inkLight = Color(0xFF12161C)
val inkMidLight = Color(0xFF4A525E)
val inkLowLight = Color(0xFF98A1AD)
/**
 * HairlineDark and GroupLineDark repeat this RGB as literals, so change them together.
 */
val inkDark = Color(0xFFF5F7FB)
val inkMidDark = Color(0xFFB9C4D6)
val inkLowDark = Color(0xFF7A8698)
/** Flash rail ink: BluePrimary at 40% / BluePrimaryLight at 55% alpha. */
val flashRailInkLight = Color(0x660A6AFE)
/**
 * 0x8C is 140/255 ≈ 0.55 over BluePrimaryLight's RGB; the light variant's 0x66 is 102/255 = 0.40
 * over BluePrimary's.
 */
val flashRailInkDark = Color(0x8C5BA2FF)

/**
 * The Light/Dark pairs from here on are plain constants: nothing in this file switches them with
 * the theme, unlike the getters in BelrolorColors.
 */
val tintLight = Color(0xFFEBF0F9)
val tintDark = Color(0xFF1B2740)
val cardGrayLight = Color(0xFFF0F0F3)
val cardGrayDark = Color(0xFF17181C)
val barWashBlueLight = Color(0xFFDFEBFF)
val barWashCyanLight = Color(0xFFE0F7F6)
val barWashCyanDark = Color(0xFF143048)

/** Hairline / group-line strokes (light): InkLight at 6% / 10%. */
val hairlineLight = Color(0x0F12161C)
/**
 * Alpha 0x1A is 26/255 ≈ 0.10, the 10% named above; hairlineLight's 0x0F is 15/255 ≈ 0.06.
 */
val groupLineLight = Color(0x1A12161C)
/** Dark counterparts: InkDark at 10% / 14%. */
val hairlineDark = Color(0x1AF5F7FB)
/**
 * 0x24 is 36/255 ≈ 0.14, and hairlineDark's 0x1A is 26/255 ≈ 0.10.
 */
val groupLineDark = Color(0x24F5F7FB)
val majorLight = Color(0xFFC0343A)
val majorDark = Color(0xFFFF8A8A)
val TickerUpLight = Color(0xFF0E7A3E)
val TickerUpDark = Color(0xFF43BE7C)
/** Feed badge glyphs. */
val feedBoltLight = Color(0xFFD9A62E)
val feedBoltDark = Color(0xFFEFC14F)
val feedFlameLight = Color(0xFFF2762E)
val feedFlameDark = Color(0xFFFF8A45)
/** News pick gradient stops. */
val newsPickFrom = Color(0xFFE8590C)
val newsPickTo = Color(0xFFF5A623)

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
    compositeOver(fg.toRgb(), alpha.toDouble(), bg.toRgb()).toColor()

/**
 * The fg and bg alpha bytes are both ignored, and the result is opaque.
 */
fun contrastFit(fg: Color, bg: Color, target: Double): Color =
    contrastFit(fg.toRgb(), bg.toRgb(), target).toColor()

/** Category icon hues. */
val IconRose = Color(0xFFD6336C)
val IconIndigo = Color(0xFF3B5BDB)
/**
 * Opaque white, the same value as pageLight.
 */
val onCoverInk = Color(0xFFFFFFFF)

val DividerLight = Color(0xFFE9EDF3)
val DividerDark = Color(0xFF243050)

/**
 * Eight entries. Reordering or resizing changes which color each index gets.
 */
val calendarCapsulePalette = listOf(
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
val monogramPalette = listOf(
    Color(0xFFFF92B5),
    Color(0xFFFD9977),
    Color(0xFFCEB159),
    Color(0xFF87C273),
    Color(0xFF00CAB2),
    Color(0xFF00C4E7),
    Color(0xFF7AB7FF),
    Color(0xFFD39FF2)
)

/**
 * Each of these light colors has a Dark-suffixed partner declared right after it, and callers
 * choose between the two.
 */
val RiskAmber = Color(0xFFB26A00)
val RiskAmberDark = Color(0xFFFFC866)
val ErrorRed = Color(0xFFBA1A1A)
val ErrorRedDark = Color(0xFFFFB4AB)

val SeverityL2 = Color(0xFFB3261E)
/**
 * Same value as ErrorRedDark; changing either one leaves the other as it is.
 */
val SeverityL2Dark = Color(0xFFFFB4AB)

/** Hot-rank card gradient stops. */
val hotRankStartLight = Color(0xFFF4511E)
val hotRankEndLight = Color(0xFFC43E00)
val hotRankStartDark = Color(0xFFFFB27A)
val hotRankEndDark = Color(0xFFFF6A2B)
