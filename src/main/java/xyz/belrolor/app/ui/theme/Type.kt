package xyz.belrolor.app.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

/**
 * System sans-serif family; every role below except labelSmall uses it, so changing it restyles
 * nearly all text.
 */
private val Sans = FontFamily.SansSerif

// Monospace family, used by the labelSmall role.
private val Mono = FontFamily.Monospace

// —— Positional roles ——
//
// Each native role is defined once here and names WHERE text lives, not what
// it looks like; every size references [TextStep].

/** Internal label that brands a bar. */
val BarLabelTop: TextStyle =
    TextStyle(
        fontFamily = Sans,
        fontSize = TextStep.body,
        fontWeight = FontWeight.W600,
        letterSpacing = 0.sp,
        lineHeight = 20.sp,
    )

/** Selected feed-tab label weight. */
val feedTabSelectedWeight: FontWeight = FontWeight.W700

/** Plain (unselected) feed-tab label weight. */
val feedTabPlainWeight: FontWeight = FontWeight.W700

/** Internal label sitting on a bar. */
val BarLabel: TextStyle =
    TextStyle(
        fontFamily = Sans,
        fontSize = TextStep.body,
        fontWeight = FontWeight.W600,
        letterSpacing = 0.sp,
        lineHeight = 20.sp,
    )

/** Secondary internal label. */
val BarLabelMinor: TextStyle =
    TextStyle(
        fontFamily = Sans,
        fontSize = TextStep.meta,
        fontWeight = FontWeight.W500,
        letterSpacing = 0.sp,
        lineHeight = 16.sp,
    )

/** Detail bar title. */
val detailBarTitle: TextStyle =
    TextStyle(
        fontFamily = Sans,
        fontSize = TextStep.row,
        fontWeight = FontWeight.W600,
        letterSpacing = 0.sp,
        lineHeight = 22.sp,
    )

/** A daily module's internal label. */
val dailyModuleTitle: TextStyle =
    TextStyle(
        fontFamily = Sans,
        fontSize = TextStep.row,
        fontWeight = FontWeight.W600,
        letterSpacing = 0.sp,
        lineHeight = 22.sp,
    )

/** A daily module's text line. */
val dailyModuleLine: TextStyle =
    TextStyle(
        fontFamily = Sans,
        fontSize = TextStep.body,
        fontWeight = FontWeight.W400,
        letterSpacing = 0.sp,
        lineHeight = 21.sp,
    )

/** Rail / overlay header. */
val DetailRailHeader: TextStyle =
    TextStyle(
        fontFamily = Sans,
        fontSize = TextStep.row,
        fontWeight = FontWeight.W600,
        letterSpacing = 0.sp,
        lineHeight = 22.sp,
    )

/** Article title. */
val articleTitle: TextStyle =
    TextStyle(
        fontFamily = Sans,
        fontSize = TextStep.body,
        fontWeight = FontWeight.W400,
        letterSpacing = 0.sp,
        lineHeight = 20.sp,
    )

/** Flash row headline. */
val flashRowTitle: TextStyle =
    TextStyle(
        fontFamily = Sans,
        fontSize = TextStep.body,
        fontWeight = FontWeight.W700,
        letterSpacing = 0.sp,
        lineHeight = 20.sp,
    )

/** In-text emphasis for a daily module's text. */
val dailyEmphasis: SpanStyle =
    SpanStyle(
        fontWeight = FontWeight(650),
    )

/**
 * Width that fits [glyphs] monospace meta-scale glyphs at the current
 * font scale, with ~8% slack so longer-than-expected text never truncates.
 * Glyph advance is taken as 0.62em.
 */
@Composable
fun metaGlyphsWidth(glyphs: Int = 5): Dp {
    // Read from LocalDensity so the width follows any font scale set by ProvideFontScale further
    // up the tree.
    val fontScale = LocalDensity.current.fontScale
    // With a meta size of 11 at font scale 1.0 and 5 glyphs, this is 11 × 0.62 × 5 × 1.08 ≈ 36.8
    // dp. Zero glyphs gives zero width.
    return Dp(TextStep.meta.value * fontScale * MonoAdvance * glyphs * MetaGlyphSlack)
}

/**
 * Every width from metaGlyphsWidth scales in direct proportion to this value.
 */
private const val MonoAdvance = 0.62f
private const val MetaGlyphSlack = 1.08f

/**
 * The app's Material typography, built on the [TextStep] sizes.
 */
@Composable
fun belrolorTypography(): Typography {
    // Roles not passed here keep Material's defaults. labelSmall uses Mono at the meta size, which
    // is the same family and size that metaGlyphsWidth measures.
    return Typography(
        headlineMedium = TextStyle(
            fontFamily = Sans,
            fontSize = TextStep.row,
            fontWeight = FontWeight.W700,
            letterSpacing = (-0.2).sp,
            lineHeight = 24.sp,
        ),
        headlineSmall = TextStyle(
            fontFamily = Sans,
            fontSize = TextStep.display,
            fontWeight = FontWeight.W700,
            letterSpacing = (-0.3).sp,
            lineHeight = 30.sp,
        ),
        titleLarge = TextStyle(
            fontFamily = Sans,
            fontSize = TextStep.header,
            fontWeight = FontWeight.W600,
            lineHeight = 24.sp,
        ),
        titleMedium = TextStyle(
            fontFamily = Sans,
            fontSize = TextStep.body,
            fontWeight = FontWeight.W600,
            lineHeight = 20.sp,
        ),
        titleSmall = TextStyle(
            fontFamily = Sans,
            fontSize = TextStep.body,
            fontWeight = FontWeight.W600,
            lineHeight = 20.sp,
        ),
        bodyLarge = TextStyle(
            fontFamily = Sans,
            fontSize = TextStep.row,
            fontWeight = FontWeight.W400,
            lineHeight = 28.sp,
        ),
        bodyMedium = TextStyle(
            fontFamily = Sans,
            fontSize = TextStep.body,
            fontWeight = FontWeight.W400,
            lineHeight = 21.sp,
        ),
        bodySmall = TextStyle(
            fontFamily = Sans,
            fontSize = TextStep.caption,
            fontWeight = FontWeight.W400,
            lineHeight = 17.sp,
        ),
        labelLarge = TextStyle(
            fontFamily = Sans,
            fontSize = TextStep.body,
            fontWeight = FontWeight.W600,
            lineHeight = 20.sp,
        ),
        labelMedium = TextStyle(
            fontFamily = Sans,
            fontSize = TextStep.caption,
            fontWeight = FontWeight.W700,
            letterSpacing = 1.2.sp,
            lineHeight = 16.sp,
        ),
        labelSmall = TextStyle(
            fontFamily = Mono,
            fontSize = TextStep.meta,
            fontWeight = FontWeight.W500,
            lineHeight = 15.sp,
        ),
        displaySmall = TextStyle(
            fontFamily = Sans,
            fontSize = TextStep.display,
            fontWeight = FontWeight.W700,
            letterSpacing = (-0.4).sp,
            lineHeight = 28.sp,
        ),
    )
}

/** An extra font-scale dial layered above whatever density is already in scope, so `dp` values keep
 *  resolving from the inherited density while `sp` values resolve at `fontScale =
 *  inherited × scale`. */
@Composable
fun ProvideFontScale(scale: Float, content: @Composable () -> Unit) {
    // Nested calls multiply. A scale of 1.2 inside a scale of 1.1 gives 1.32 × the outer font
    // scale.
    val inherited = LocalDensity.current
    // Keyed on both inputs, so a new Density is built only when one of them changes. Otherwise
    // every LocalDensity reader would be invalidated on each recomposition.
    val scaled = remember(inherited, scale) { Density(inherited.density, inherited.fontScale * scale) }
    // Only fontScale differs, so dp layout stays put while sp text resizes.
    CompositionLocalProvider(LocalDensity provides scaled, content = content)
}
