/*
 * Derives bar label colors that keep contrast over a frosted bar. Backdrops are built by laying
 * ink or photo over the page at a fixed coverage, then the bar surface, then a frost layer.
 * contrastFit compares WCAG relative luminances and nudges a color lighter or darker only when it
 * misses the target. barAccentInk chains three fits, each starting from the previous result.
 */
package xyz.belrolor.app.ui.theme

import kotlin.math.pow

internal const val BAR_INK_TARGET = 4.5
/**
 * Coverage is used as the alpha of ink over the page, so 0.15 means 15% ink.
 */
internal const val BAR_INK_COVER = 0.15f
internal const val BAR_PHOTO_TARGET = 3.0
internal const val BAR_PHOTO_COVER = 0.25f

internal const val BAR_LABEL_CONTRAST = 4.5

/**
 * Added to the target ratio, so a 4.5 target is fitted at 4.56.
 */
internal const val FIT_MARGIN = 0.06

internal val FROST_BASE_LIGHT = Rgb(0.0, 0.0, 0.0)
internal val FROST_BASE_DARK = Rgb(1.0, 1.0, 1.0)

internal fun luminance(c: Rgb): Double {
    val r = linear(c.r)
    val g = linear(c.g)
    val b = linear(c.b)
    return 0.2126 * r + 0.7152 * g + 0.0722 * b
}

internal fun linear(v: Double): Double =
    if (v <= 0.03928) v / 12.92 else ((v + 0.055) / 1.055).pow(2.4)

internal fun srgb(v: Double): Double {
    // Inverse of linear; clamping keeps scaled channels within 0..1.
    val c = if (v <= 0.0031308) v * 12.92 else 1.055 * v.pow(1.0 / 2.4) - 0.055
    return c.coerceIn(0.0, 1.0)
}

internal fun compositeOver(fg: Rgb, alpha: Double, bg: Rgb): Rgb {
    val t = 1.0 - alpha
    return Rgb(
        r = fg.r * alpha + bg.r * t,
        g = fg.g * alpha + bg.g * t,
        b = fg.b * alpha + bg.b * t,
    )
}

internal fun contrastFit(fg: Rgb, bg: Rgb, target: Double): Rgb {
    val yb = luminance(bg)
    val yf = luminance(fg)
    // Contrast ratio inequality solved for yf; on a white page (yb=1) with target 4.5, darker ink
    // needs yf <= 0.183.
    val meets =
        if (yf > yb) yf >= target * (yb + 0.05) - 0.05
        else yf <= (yb + 0.05) / target - 0.05
    if (meets) return fg

    // Aim slightly past the target ratio so the result clears it with a margin.
    return if (yf > yb) {
        lightenToLuminance(fg, (target + FIT_MARGIN) * (yb + 0.05) - 0.05)
    } else {
        darkenToLuminance(fg, (yb + 0.05) / (target + FIT_MARGIN) - 0.05)
    }
}

private fun darkenToLuminance(fg: Rgb, yTarget: Double): Rgb {
    val yf = luminance(fg)
    if (yf <= 0.0) return fg
    // Luminance is linear in the linear channels, so scaling each by k lands on yTarget; a
    // negative target clamps k to 0, giving black.
    val k = (yTarget / yf).coerceIn(0.0, 1.0)
    return Rgb(
        r = srgb(linear(fg.r) * k),
        g = srgb(linear(fg.g) * k),
        b = srgb(linear(fg.b) * k),
    )
}

// Bisects the smallest white mix that reaches the target luminance.
private fun lightenToLuminance(fg: Rgb, yTarget: Double): Rgb {
    var lo = 0.0
    var hi = 1.0
    // If even pure white misses yTarget, hi stays 1 and white is returned.
    repeat(40) {
        val mid = (lo + hi) / 2.0
        if (luminance(mixWhite(fg, mid)) >= yTarget) hi = mid else lo = mid
    }
    return mixWhite(fg, hi)
}

private fun mixWhite(c: Rgb, t: Double): Rgb =
    Rgb(c.r + (1.0 - c.r) * t, c.g + (1.0 - c.g) * t, c.b + (1.0 - c.b) * t)

internal fun barInkBackdrop(glass: BarGlass): Rgb =
    capsuleComposite(glass, compositeOver(glass.ink, BAR_INK_COVER.toDouble(), glass.page))

internal fun barPhotoBackdrop(glass: BarGlass): Rgb =
    capsuleComposite(glass, compositeOver(glass.photo, BAR_PHOTO_COVER.toDouble(), glass.page))

internal fun barWorstBackdrop(glass: BarGlass): Rgb = barComposite(glass, glass.photo)

internal fun barAccentInk(glass: BarGlass, accent: Rgb): Rgb {
    val vsPage = contrastFit(accent, glass.page, BAR_LABEL_CONTRAST)
    val vsInk = contrastFit(vsPage, barInkBackdrop(glass), BAR_INK_TARGET)
    return contrastFit(vsInk, barPhotoBackdrop(glass), BAR_PHOTO_TARGET)
}

internal fun barComposite(glass: BarGlass, under: Rgb): Rgb =
    compositeOver(glass.surface, glass.surfaceAlpha, under)

internal fun capsuleComposite(glass: BarGlass, under: Rgb): Rgb {
    val base = if (glass.light) FROST_BASE_LIGHT else FROST_BASE_DARK
    return compositeOver(base, glass.frostMix, barComposite(glass, under))
}
