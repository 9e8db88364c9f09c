package xyz.belrolor.app.ui.common

/** Share of the circle the monogram glyph occupies. */
const val MONOGRAM_GLYPH_RATIO = 0.45
private const val MonogramMix = -0x61c88647

/** First letter or digit, uppercased — skipping leading spaces/punctuation; `?` only when there
 *  is nothing to draw. */
fun monogramInitial(name: String): String =
    name.firstOrNull { it.isLetterOrDigit() }
        ?.uppercaseChar()
        ?.toString()
        ?: "?"

/** Stable slot in [0, slots) — same name, same hue. A multiplicative hash of the name's hash
 *  code; the unsigned shift keeps the result non-negative. */
fun monogramSlot(name: String, slots: Int): Int =
    (javaHashCode(name) * MonogramMix ushr 24) % slots

/** Pure glyph size: `MONOGRAM_GLYPH_RATIO` of the circle. */
fun monogramGlyphSize(sizeDp: Double): Double = sizeDp * MONOGRAM_GLYPH_RATIO
