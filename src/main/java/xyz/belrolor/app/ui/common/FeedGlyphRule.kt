package xyz.belrolor.app.ui.common

/**
 * 0x9E3779B9 exceeds Int.MAX_VALUE, so toInt() keeps the same 32 bits as a negative Int.
 */
private const val FeedGlyphMix = 0x9E3779B9.toInt()

/**
 * The consistent, hash-derived bolt/flame assignment:
 * `slot = ((hash * 0x9E3779B9 >>> 17) and 1)`, `0` = bolt, `1` = flame.
 */
fun feedGlyphFor(slug: String): FeedGlyph {
    val hash = javaHashCode(slug)
    // The product wraps at 32 bits, and the slot is bit 17 of it.
    val slot = (hash * FeedGlyphMix ushr 17) and 1
    return if (slot == 0) FeedGlyph.Bolt else FeedGlyph.Flame
}

/**
 * `String.hashCode()`, reimplemented by hand rather than called directly, so
 * the slot assignment is spelled out explicitly.
 */
internal fun javaHashCode(text: String): Int {
    // UTF-16 code units, not code points, as `String.hashCode()` does.
    var h = 0
    for (i in text.indices) h = 31 * h + text[i].code
    return h
}
