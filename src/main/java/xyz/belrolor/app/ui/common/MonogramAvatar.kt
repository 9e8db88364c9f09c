/*
 * Draws a circular monogram avatar for a name, with its background color and its letter both
 * derived from the name. The circle's size also sets the glyph's type size through monogramGlyph,
 * so one size argument scales both.
 */
package xyz.belrolor.app.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import xyz.belrolor.app.ui.theme.monogramPalette
import xyz.belrolor.app.ui.theme.Neutral700

@Composable
fun MonogramAvatar(
    name: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // The fill comes from monogramSlot over the palette's size, so the same name always gets the
    // same palette color.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(monogramPalette[monogramSlot(name, monogramPalette.size)]),
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is 0.45 of the circle, unrounded: a 40dp circle gives 18sp text. A name with
        // no letter or digit shows "?".
        Text(
            text = monogramInitial(name),
            color = Neutral700,
            fontSize = monogramGlyph(size),
            maxLines = 1,
        )
    }
}

/** The glyph size is derived from the circle, so growing the circle grows the type. Not rounded. */
fun monogramGlyph(size: Dp): TextUnit = monogramGlyphSize(size.value.toDouble()).sp
