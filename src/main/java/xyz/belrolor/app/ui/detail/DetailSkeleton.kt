package xyz.belrolor.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import xyz.belrolor.app.ui.common.SkeletonBar
import xyz.belrolor.app.ui.common.rememberSkeletonPhase
import xyz.belrolor.app.ui.theme.Spacing

/*
 * DetailSkeleton — the loading placeholder for the full-report screen. Pulsing
 * bars mimic the report's structure: eyebrow, a two-line title, a two-line
 * dek, then body copy ending on a short line. It reuses SkeletonBar so the
 * loading look stays consistent across the app.
 */

// Per-line width fractions for the body copy; the last line ends short.
private val BodyLineWidths = listOf(1f, 0.97f, 1f, 0.94f, 1f, 0.98f, 0.92f, 0.99f, 0.58f)

@Composable
fun DetailSkeleton(modifier: Modifier = Modifier) {
    // Every bar takes this same state, so all of them read one shared phase and pulse together.
    val state = rememberSkeletonPhase()
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Eyebrow.
        SkeletonBar(state, widthFraction = 0.46f, height = 12.dp)
        Spacer(Modifier.height(detailMetaGap))
        // Title — two rows at the detail title's size.
        SkeletonBar(state, widthFraction = 0.96f, height = 22.dp)
        Spacer(Modifier.height(Spacing.sm))
        SkeletonBar(state, widthFraction = 0.62f, height = 22.dp) // the wrap
        // detailHeadGap separates the title, dek and body blocks, while Spacing.sm only sits
        // between the two rows inside a block.
        Spacer(Modifier.height(detailHeadGap))
        // Dek — two rows.
        SkeletonBar(state, widthFraction = 1f, height = 12.dp)
        Spacer(Modifier.height(Spacing.sm))
        SkeletonBar(state, widthFraction = 0.88f, height = 12.dp)
        Spacer(Modifier.height(detailHeadGap))
        // Body copy.
        BodyLineWidths.forEachIndexed { i, w ->
            SkeletonBar(state, widthFraction = w, height = 12.dp)
            // No spacer follows the last line, so the nine widths get eight gaps and the skeleton
            // ends on the short 0.58 line. The else Unit keeps the if an expression.
            if (i != BodyLineWidths.lastIndex) Spacer(Modifier.height(Spacing.lg)) else Unit
        }
    }
}
