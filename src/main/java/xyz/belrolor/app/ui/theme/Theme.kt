package xyz.belrolor.app.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeDefaults
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.i18n.LocalAppLang

const val BarCapsuleAlpha = 0.12f
const val BarRimAlphaDark = 0.3f
const val BarRimAlphaLight = 0.6f
const val BarRimPeakLocation = 0.38f
const val BarRimTailFactor = 0.16f
const val BarSheenAlphaDark = 0.12f
const val BarSheenAlphaLight = 0.2f
const val CapsuleDampingRatio = 0.78f
const val CapsuleFrostMixDark = 0.12f
const val CapsuleFrostMixLight = 0.08f
const val CapsuleInnerRimFactor = 0.45f
const val CapsuleRimBottomFactor = 0.3f
const val CapsuleStiffness = 1300f
const val CapsuleStretch = 0.07f
const val CapsuleStrokeAlphaDark = 0.2f
const val CapsuleStrokeAlphaLight = 0.7f
const val NavBarAlphaDark = 0.66f
const val NavBarAlphaLight = 0.62f
const val NavBarHairAlphaDark = 0.16f
const val NavBarHairAlphaLight = 0.12f
const val SheetTintAlphaDark = 0.58f
const val SheetTintAlphaLight = 0.62f

val ButtonCorner = 12.dp

val belrolorButtonShape = RoundedCornerShape(ButtonCorner)

val BelrolorShapes =
    Shapes(
        extraSmall = RoundedCornerShape(4.dp),
        small = RoundedCornerShape(8.dp),
        medium = RoundedCornerShape(12.dp),
        large = RoundedCornerShape(12.dp),
        extraLarge = RoundedCornerShape(16.dp),
    )

/** Card tokens of the active theme; defaults to the light-theme set. */
val LocalCardTokens: ProvidableCompositionLocal<CardTokens> =
    staticCompositionLocalOf {
        // This default duplicates the light branch in BelrolorTheme, so composition outside the
        // theme sees light card tokens. The two must be edited together.
        CardTokens(Neutral100, Color(0x0F000000), 1.dp, Color.Black, 1.dp, Neutral700, 12.dp)
    }

@Composable
fun BelrolorTheme(
    dark: Boolean = false,
    appLang: AppLang = AppLang.Zh,
    content: @Composable () -> Unit,
) {
    val colorScheme = if (dark) belrolorDarkColors else belrolorLightColors
    // Card tokens follow the selected theme.
    val cardTokens =
        if (dark) {
            CardTokens(DarkContainer, DarkStroke, 1.dp, Color.Black, 1.dp, DarkTextHigh, 12.dp)
        } else {
            // Keep this in step with the LocalCardTokens default.
            CardTokens(Neutral100, Color(0x0F000000), 1.dp, Color.Black, 1.dp, Neutral700, 12.dp)
        }

    // The language scope flows from the selected language.
    CompositionLocalProvider(
        LocalCardTokens provides cardTokens,
        LocalAppLang provides appLang,
    ) {
        // MaterialTheme sits inside the provider, so content sees the card tokens, the language
        // and the colour scheme together.
        MaterialTheme(
            colorScheme = colorScheme,
            shapes = BelrolorShapes,
            typography = belrolorTypography(),
            content = content,
        )
    }
}

val BottomBarHeight = 57.dp

val BarContentLift = 5.dp

val BarFadeHeight = 22.dp

val BarCapsuleHeight = 48.dp

val barCapsuleInset = 6.dp

/** Bottom clearance for content above the detail action bar: the fade band, the capsule and the
 * spacing around it. */
val DetailActionBarInset = BarFadeHeight + Spacing.sm + BarCapsuleHeight + Spacing.md

val TopBarHeight = 40.dp

/** Total height of the bar region the top bar must clear: status-bar inset + the bar's own height.
 * Shared by the top bar and its body callers so the two never drift. */
@Composable
fun topBarInset(): Dp = WindowInsets.statusBars.asPaddingValues().calculateTopPadding() + TopBarHeight

/** Top clearance for a page under the glass top bar: the same height as [topBarInset]. */
@Composable
fun topBarGlassInset(): Dp = topBarInset()

/** Height the last list row must clear: [BottomBarHeight] plus the navigation-bar inset. */
@Composable
fun capsuleBarBottomInset(): Dp = BottomBarHeight + WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

/** Bottom clearance for the navigation bar only. */
@Composable
fun systemBarBottomInset(): Dp = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

/** Resting solid surface for the bottom-nav pill, picked by the theme's background. */
@Composable
fun navBarSurface(): Color = if (MaterialTheme.colorScheme.background.isLightSurface()) tintLight else DarkSurfaceHigh

/** Resting gradient stops for the bottom-nav pill, switched to the light tokens on a light page. */
@Composable
fun navBarSurfaceStops(): List<Color> =
    if (MaterialTheme.colorScheme.background.isLightSurface()) {
        listOf(barWashBlueLight, barWashCyanLight)
    } else {
        // The dark start stop equals the dark navBarSurface(), so the gradient begins at the solid
        // resting colour.
        listOf(DarkSurfaceHigh, barWashCyanDark)
    }

/** Translucent wash for the bottom-nav pill: the [navBarSurfaceStops] gradient at [navBarAlpha]. */
@Composable
fun navBarWashBrush(): Brush = Brush.horizontalGradient(navBarSurfaceStops().map { it.copy(alpha = navBarAlpha()) })

/** Fully-opaque counterpart of [navBarWashBrush] for the fallback paint path. */
@Composable
fun navBarWashOpaqueBrush(): Brush = Brush.horizontalGradient(navBarSurfaceStops())

/** Opacity of the bottom-nav pill wash. */
@Composable
fun navBarAlpha(): Float = if (MaterialTheme.colorScheme.background.isLightSurface()) NavBarAlphaLight else NavBarAlphaDark

/** Paints a frosted glass layer: [haze] content blurred with [blurRadius] and tinted with [tint].
 *
 * Without a content source there is nothing to blur, so the layer is filled with [tint] at full
 * alpha instead. */
@Composable
fun Modifier.glassLayer(
    haze: HazeState,
    hasSource: Boolean,
    tint: Color,
    blurRadius: Dp,
): Modifier {
    // [hazeEffect] is given the app background as its backdrop colour.
    val base = MaterialTheme.colorScheme.background
    // Fallback wash is the tint at full alpha.
    val fallbackWash = tint.copy(alpha = 1f)
    // Without a source there is nothing to blur, so the layer becomes a plain opaque fill and no
    // haze effect is attached.
    return if (!hasSource) {
        background(fallbackWash)
    } else {
        hazeEffect(haze) {
            backgroundColor = base
            tints = listOf(HazeTint(tint))
            // The opaque wash is used when blur is not applied, so the layer never shows the
            // translucent tint over unblurred content.
            fallbackTint = HazeTint(fallbackWash)
            this.blurRadius = blurRadius
            noiseFactor = 0.15f
            // Blur is turned on or off by the library default rather than by the caller.
            blurEnabled = HazeDefaults.blurEnabled()
        }
    }
}

/** Brush variant of [glassLayer]: blurs [haze] content under the [tinted] wash, using [opaque] as the
 * fallback tint, or as a plain fill when there is no content source. */
@Composable
fun Modifier.glassLayer(
    haze: HazeState,
    hasSource: Boolean,
    tinted: Brush,
    opaque: Brush,
    blurRadius: Dp,
): Modifier {
    val base = MaterialTheme.colorScheme.background
    return if (!hasSource) {
        // This mirrors the Color overload: the opaque brush fills the layer when there is no
        // content source.
        background(opaque)
    } else {
        hazeEffect(haze) {
            backgroundColor = base
            tints = listOf(HazeTint(tinted))
            fallbackTint = HazeTint(opaque)
            this.blurRadius = blurRadius
            noiseFactor = 0.15f
            blurEnabled = HazeDefaults.blurEnabled()
        }
    }
}

/** Inset of the capsule's inner rim from the pill's outer edge. */
val CapsuleInnerRimInset = 1.5.dp

val BarSheenDepth = 8.dp

val BarRimWidth = 1.dp

/** Alpha of the white sheen along the bar's top edge. */
@Composable
fun barSheenAlpha(): Float = if (MaterialTheme.colorScheme.background.isLightSurface()) BarSheenAlphaLight else BarSheenAlphaDark

/** Peak alpha of the white rim along the bar's top edge. */
@Composable
fun barRimAlpha(): Float = if (MaterialTheme.colorScheme.background.isLightSurface()) BarRimAlphaLight else BarRimAlphaDark

/** Centered white specular along the bar's top edge: brightest at [BarRimPeakLocation] and dimmed
 * to [BarRimTailFactor] of the peak at both ends. */
@Composable
fun barRimBrush(): Brush {
    val bright = barRimAlpha()
    // For example, light gives 0.60 × 0.16 = 0.096 at both ends, and dark gives 0.30 × 0.16 =
    // 0.048.
    val dim = bright * BarRimTailFactor
    return Brush.horizontalGradient(
        0f to Color.White.copy(alpha = dim),
        // Peak sits just left of center.
        BarRimPeakLocation to Color.White.copy(alpha = bright),
        1f to Color.White.copy(alpha = dim),
    )
}

/** Top-edge lip of the bar: a white sheen band fading downward over [BarSheenDepth], plus a
 * [BarRimWidth] line along the top edge painted with [barRimBrush]. */
@Composable
fun Modifier.barLiquidLip(): Modifier {
    val sheenAlpha = barSheenAlpha()
    val rimBrush = barRimBrush()
    // The composable reads (sheenAlpha, rimBrush) happen before drawBehind because its lambda runs
    // in draw scope, where MaterialTheme cannot be read. Only pixel conversions happen inside.
    return drawBehind {
        // The sheen band never exceeds the bar's height.
        val band = minOf(BarSheenDepth.toPx(), size.height)
        val rim = BarRimWidth.toPx()
        // The sheen is drawn first so the rim line paints over its brightest top pixels.
        drawRect(
            brush =
                Brush.linearGradient(
                    0f to Color.White.copy(alpha = sheenAlpha),
                    1f to Color.White.copy(alpha = 0f),
                    start = Offset.Zero,
                    end = Offset(0f, band),
                ),
            topLeft = Offset.Zero,
            size = Size(size.width, band),
        )
        // The stroke is centred on y = rim / 2 so its full width stays inside the bar and none is
        // clipped above the top edge. For example, 1.dp at density 3 gives a 3 px line at y = 1.5
        // covering 0 to 3 px.
        val inset = rim / 2f
        drawLine(
            brush = rimBrush,
            start = Offset(0f, inset),
            end = Offset(size.width, inset),
            strokeWidth = rim,
        )
    }
}

/** Hairline colour of the bottom-nav bar for the active theme. */
@Composable
fun navBarHairline(): Color =
    if (MaterialTheme.colorScheme.background.isLightSurface()) {
        Color.Black.copy(alpha = NavBarHairAlphaLight)
    } else {
        Color.White.copy(alpha = NavBarHairAlphaDark)
    }

/** Gradient for hot-rank badges, using the light or dark stops. */
fun hotRankBrush(light: Boolean): Brush =
    Brush.linearGradient(
        if (light) {
            listOf(hotRankStartLight, hotRankEndLight)
        } else {
            listOf(hotRankStartDark, hotRankEndDark)
        },
    )

val BarIconSide = 20.dp

val BarIconLabelGap = 2.dp

/** The bar capsule's neutral frost: [navBarSurface] blended toward black on light surfaces and
 * toward white on dark ones. */
@Composable
fun capsuleFrost(): Color {
    val light = MaterialTheme.colorScheme.background.isLightSurface()
    val neutral = if (light) Color.Black else Color.White
    // The blend moves 8% of the way toward black on light surfaces and 12% toward white on dark
    // ones.
    return lerp(navBarSurface(), neutral, if (light) CapsuleFrostMixLight else CapsuleFrostMixDark)
}

/** White capsule stroke, stronger on light surfaces than on dark ones. */
@Composable
fun capsuleStroke(): Color =
    Color.White.copy(alpha = if (MaterialTheme.colorScheme.background.isLightSurface()) CapsuleStrokeAlphaLight else CapsuleStrokeAlphaDark)

/**
 * Bottom rim alpha is CapsuleRimBottomFactor times the stroke alpha: 0.3 × 0.70 = 0.21 on light
 * surfaces and 0.3 × 0.20 = 0.06 on dark ones.
 */
@Composable
fun capsuleRimBottom(): Color = capsuleStroke().copy(alpha = CapsuleRimBottomFactor * capsuleStroke().alpha)

val BarBlurRadius = 46.dp

/** Collects the active theme's bar colours into a [BarGlass] for the pure colour rules. */
@Composable
private fun barGlass(): BarGlass {
    // Every field follows the same light/dark test on the scheme background. Callers of the public
    // bar-ink functions must therefore be inside BelrolorTheme or another MaterialTheme.
    val c = MaterialTheme.colorScheme
    val light = c.background.isLightSurface()
    return BarGlass(
        light = light,
        surface = navBarSurface().toRgb(),
        surfaceAlpha = navBarAlpha().toDouble(),
        frostMix = (if (light) CapsuleFrostMixLight else CapsuleFrostMixDark).toDouble(),
        page = c.background.toRgb(),
        ink = (if (light) inkLight else inkDark).toRgb(),
        photo = (if (light) pageDark else paperLight).toRgb(),
    )
}

/** Ink backdrop of the bottom bar for the active theme. */
@Composable
fun barInkBackdrop(): Color = barInkBackdrop(barGlass()).toColor()

/** Worst-case backdrop behind the bottom bar for the active theme. */
@Composable
fun barWorstBackdrop(): Color = barWorstBackdrop(barGlass()).toColor()

/** Photo-scene backdrop behind the bottom bar for the active theme. */
@Composable
fun barPhotoBackdrop(): Color = barPhotoBackdrop(barGlass()).toColor()

/** Bar ink derived from [accent] for the active theme. */
@Composable
fun barAccentInk(accent: Color): Color = barAccentInk(barGlass(), accent.toRgb()).toColor()

/** The standard hairline divider colour for the active theme. */
@Composable
fun dividerColor(): Color = if (MaterialTheme.colorScheme.background.isLightSurface()) hairlineLight else hairlineDark

@Composable
fun flashRailInk(): Color = if (MaterialTheme.colorScheme.background.isLightSurface()) flashRailInkLight else flashRailInkDark

@Composable
fun flashRailDotInk(): Color = if (MaterialTheme.colorScheme.background.isLightSurface()) bluePrimary else bluePrimaryLight

/** Gentle timeline-line colour for the active theme. */
@Composable
fun groupLineColor(): Color = if (MaterialTheme.colorScheme.background.isLightSurface()) groupLineLight else groupLineDark

/** Returns [bluePrimaryDark] on light pages, [bluePrimaryLight] on dark pages, keeping blue text
 * readable in both themes. Takes the [page] colour explicitly, so it needs no composition. */
fun accentInk(page: Color): Color = if (page.isLightSurface()) bluePrimaryDark else bluePrimaryLight

/**
 * This follows the composition's background. Use accentInk directly when the page colour is known
 * outside composition.
 */
@Composable
fun actionInk(): Color = accentInk(MaterialTheme.colorScheme.background)

/** Rec.709 relative-luminance test: true when the colour reads as a light surface. */
fun Color.isLightSurface(): Boolean = 0.2126f * red + 0.7152f * green + 0.0722f * blue > 0.5f
