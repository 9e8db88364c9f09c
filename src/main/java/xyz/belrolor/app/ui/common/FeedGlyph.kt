package xyz.belrolor.app.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.belrolor.app.R
import xyz.belrolor.app.ui.theme.feedBoltDark
import xyz.belrolor.app.ui.theme.feedBoltLight
import xyz.belrolor.app.ui.theme.feedFlameDark
import xyz.belrolor.app.ui.theme.feedFlameLight
import xyz.belrolor.app.ui.theme.isLightSurface

/**
 * A `when` expression over this enum must handle both Bolt and Flame.
 */
enum class FeedGlyph { Bolt, Flame }

/** Drawn size of the feed glyph. */
val FeedGlyphSize: Dp = 16.dp

/** Top offset for the feed glyph. */
val FeedGlyphTop: Dp = 2.dp

/** Bolt and flame colours, swapped to their light-surface variants when the
 *  theme background is light. */
@Composable
fun feedGlyphColor(glyph: FeedGlyph): Color {
    // Keyed to the scheme's background colour, so the variant follows whatever background the
    // theme supplies.
    val light = MaterialTheme.colorScheme.background.isLightSurface()
    // Exhaustive with no else: a new FeedGlyph value won't compile until it has a light and a dark
    // colour here.
    return when (glyph) {
        FeedGlyph.Bolt -> if (light) feedBoltLight else feedBoltDark
        FeedGlyph.Flame -> if (light) feedFlameLight else feedFlameDark
    }
}

/** The untinted vector drawable for each glyph; colour is applied at draw time. */
private fun feedGlyphDrawable(glyph: FeedGlyph): Int = when (glyph) {
    FeedGlyph.Bolt -> R.drawable.ic_feed_bolt
    FeedGlyph.Flame -> R.drawable.ic_feed_flame
}

/** The glyph as an in-app [Icon], sized to [FeedGlyphSize] and tinted with
 *  [feedGlyphColor]. */
@Composable
fun FeedGlyphIcon(glyph: FeedGlyph, modifier: Modifier = Modifier) {
    // A null description keeps the glyph out of accessibility output. A size in the caller's
    // modifier comes earlier in the chain and so overrides FeedGlyphSize.
    Icon(
        painter = painterResource(feedGlyphDrawable(glyph)),
        contentDescription = null,
        // Colour-coded bolt/flame, not a monochrome tint — see [feedGlyphColor].
        modifier = modifier.size(FeedGlyphSize),
        tint = feedGlyphColor(glyph),
    )
}
