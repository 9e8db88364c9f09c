/*
 * Draws placeholder lists for loading screens. ListSkeleton repeats one row composable, picked by
 * SkeletonRowKind, `rows` times inside a padded Column. It reads one phase State from
 * rememberSkeletonPhase and passes it to every SkeletonBar and SkeletonBox, so all rows share the
 * same value. SkeletonRowGap sets the space between rows, and each row adds its own vertical
 * padding on top of that gap. Bars are sized as a fraction of the width they get, while boxes use
 * fixed dp sizes.
 */
package xyz.belrolor.app.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import xyz.belrolor.app.ui.theme.Spacing

/**
 * Number of rows drawn when the caller does not pass rows.
 */
private const val SkeletonRowsDefault = 6

/**
 * Vertical list of [rows] skeleton rows shaped after [kind].
 *
 * [railGutter] reserves the flash rail column in front of each flash row.
 * [insetTop]/[insetBottom] pad the top and bottom edges, and [sidePad]
 * applies the page side padding.
 */
@Composable
fun ListSkeleton(
    kind: SkeletonRowKind,
    modifier: Modifier = Modifier,
    rows: Int = SkeletonRowsDefault,
    insetTop: Dp = 0.dp,
    insetBottom: Dp = 0.dp,
    railGutter: Boolean = false,
    sidePad: Boolean = true,
) {
    // The phase is read once here and handed to every row, so no row reads its own phase.
    val phase = rememberSkeletonPhase()
    // Modifier order matters here. fillMaxWidth comes first, then the vertical insets, then the
    // optional page side padding. That side padding narrows the width the widthFraction bars are
    // measured against.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .padding(top = insetTop, bottom = insetBottom)
                .then(if (sidePad) Modifier.padding(horizontal = Spacing.pageSide) else Modifier),
        verticalArrangement = Arrangement.spacedBy(SkeletonRowGap(kind)),
    ) {
        // Kotlin's repeat runs zero times when rows is zero or negative. That leaves an empty
        // Column that takes up only the insets.
        repeat(rows) { index ->
            when (kind) {
                // railGutter is read only for Flash rows. Every other kind ignores it.
                SkeletonRowKind.Flash -> FlashSkeletonRow(phase, railGutter)
                // Only the first Article row gets lead = true. That row's vertical padding becomes
                // Spacing.md, and its second title bar becomes 0.78f instead of 0.84f.
                SkeletonRowKind.Article -> ArticleSkeletonRow(phase, lead = index == 0)
                SkeletonRowKind.Event -> EventSkeletonRow(phase)
                SkeletonRowKind.Financing -> FinancingSkeletonRow(phase)
                SkeletonRowKind.Daily -> DailySkeletonRow(phase)
                SkeletonRowKind.Calendar -> CalendarSkeletonRow(phase)
                SkeletonRowKind.Plain -> PlainSkeletonRow(phase)
            }
        }
    }
}

/** Vertical gap between skeleton rows of each kind. */
@Composable
private fun SkeletonRowGap(kind: SkeletonRowKind): Dp =
    when (kind) {
        SkeletonRowKind.Flash -> Spacing.md
        // Article and Event rows, which end in a thumbnail box, are the only kinds that use
        // Spacing.lg. Every other kind uses Spacing.md.
        SkeletonRowKind.Article -> Spacing.lg
        SkeletonRowKind.Event -> Spacing.lg
        SkeletonRowKind.Financing -> Spacing.md
        SkeletonRowKind.Daily -> Spacing.md
        SkeletonRowKind.Calendar -> Spacing.md
        SkeletonRowKind.Plain -> Spacing.md
    }

/**
 * Builds a text column with a 10dp top bar, a full-width line and a 0.7f line, then a row of three
 * fixed-width 10dp boxes.
 */
@Composable
private fun FlashSkeletonRow(phase: State<Float>, railGutter: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.rowV),
        verticalAlignment = Alignment.Top,
    ) {
        // With railGutter off the text column starts at the left edge; with it on, the column
        // shifts right by FlashRailWidth plus Spacing.sm.
        if (railGutter) Spacer(Modifier.width(FlashRailWidth + Spacing.sm))
        // Inside a Row, weighted children are measured after unweighted ones. This column
        // therefore gets whatever width remains after the optional gutter spacer.
        Column(Modifier.weight(1f)) {
            SkeletonBar(phase, widthFraction = 0.22f, height = 10.dp)
            Spacer(Modifier.height(Spacing.xs))
            SkeletonBar(phase, widthFraction = 1f, height = 14.dp)
            Spacer(Modifier.height(Spacing.xs))
            SkeletonBar(phase, widthFraction = 0.7f, height = 14.dp)
            Spacer(Modifier.height(Spacing.sm))
            Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                SkeletonBox(phase, width = 44.dp, height = 10.dp)
                SkeletonBox(phase, width = 36.dp, height = 10.dp)
                SkeletonBox(phase, width = 52.dp, height = 10.dp)
            }
        }
    }
}

/**
 * Builds two 16dp title bars, two 12dp lines and a 10dp bar on the left, with a ThumbWidth by
 * ThumbHeight box on the right.
 */
@Composable
private fun ArticleSkeletonRow(phase: State<Float>, lead: Boolean) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = if (lead) Spacing.md else Spacing.rowV),
        verticalAlignment = Alignment.Top,
    ) {
        // The column width is the row width minus the Spacing.md spacer and ThumbWidth. Each bar
        // fraction applies to that remainder, not to the whole row.
        Column(Modifier.weight(1f)) {
            SkeletonBar(phase, widthFraction = 1f, height = 16.dp)
            Spacer(Modifier.height(Spacing.xs))
            SkeletonBar(phase, widthFraction = if (lead) 0.78f else 0.84f, height = 16.dp)
            Spacer(Modifier.height(Spacing.sm))
            SkeletonBar(phase, widthFraction = 0.94f, height = 12.dp)
            Spacer(Modifier.height(Spacing.xs))
            SkeletonBar(phase, widthFraction = 0.62f, height = 12.dp)
            Spacer(Modifier.height(Spacing.sm))
            SkeletonBar(phase, widthFraction = 0.4f, height = 10.dp)
        }
        Spacer(Modifier.width(Spacing.md))
        SkeletonBox(phase, width = ThumbWidth, height = ThumbHeight, cornerRadius = ArticleCoverCorner)
    }
}

/**
 * Padding is Spacing.lg above and below, and rows are also spaced by Spacing.lg. So the content of
 * two neighbouring Event rows sits 3 × Spacing.lg apart: the bottom padding, the gap and the top
 * padding.
 */
@Composable
private fun EventSkeletonRow(phase: State<Float>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.lg),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            SkeletonBar(phase, widthFraction = 0.96f, height = 16.dp)
            Spacer(Modifier.height(Spacing.xs))
            SkeletonBar(phase, widthFraction = 0.62f, height = 16.dp)
            Spacer(Modifier.height(Spacing.sm))
            SkeletonBar(phase, widthFraction = 0.44f, height = 11.dp)
        }
        Spacer(Modifier.width(Spacing.md))
        // Uses a fixed 92 by 70dp box instead of the Article thumbnail constants. It shares the
        // cover corner radius.
        SkeletonBox(phase, width = 92.dp, height = 70.dp, cornerRadius = ArticleCoverCorner)
    }
}

/**
 * Puts a round avatar box on the left, followed by three bars that shrink from 0.86f to 0.36f of
 * the remaining width.
 */
@Composable
private fun FinancingSkeletonRow(phase: State<Float>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        // The 22dp corner radius is exactly half the 44dp side.
        SkeletonBox(phase, width = 44.dp, height = 44.dp, cornerRadius = 22.dp)
        Spacer(Modifier.width(Spacing.md))
        Column(Modifier.weight(1f)) {
            SkeletonBar(phase, widthFraction = 0.86f, height = 15.dp)
            Spacer(Modifier.height(Spacing.xs))
            SkeletonBar(phase, widthFraction = 0.52f, height = 11.dp)
            Spacer(Modifier.height(Spacing.xs))
            SkeletonBar(phase, widthFraction = 0.36f, height = 11.dp)
        }
    }
}

/**
 * Unlike the other kinds, this row centres vertically. The 28dp box sits midway beside the two-bar
 * column instead of lining up with its top.
 */
@Composable
private fun DailySkeletonRow(phase: State<Float>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SkeletonBox(phase, width = 48.dp, height = 28.dp, cornerRadius = Spacing.xs)
        Spacer(Modifier.width(Spacing.md))
        Column(Modifier.weight(1f)) {
            SkeletonBar(phase, widthFraction = 0.92f, height = 15.dp)
            Spacer(Modifier.height(Spacing.xs))
            SkeletonBar(phase, widthFraction = 0.48f, height = 11.dp)
        }
    }
}

/**
 * Uses a thin 4 by 56dp box on the left as an edge marker; its 2dp radius is half its width. The
 * text column starts with a header row.
 */
@Composable
private fun CalendarSkeletonRow(phase: State<Float>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.md),
        verticalAlignment = Alignment.Top,
    ) {
        SkeletonBox(phase, width = 4.dp, height = 56.dp, cornerRadius = 2.dp)
        Spacer(Modifier.width(Spacing.md))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The 9dp radius is half of the 18dp height.
                SkeletonBox(phase, width = 52.dp, height = 18.dp, cornerRadius = 9.dp)
                Spacer(Modifier.width(Spacing.sm))
                SkeletonBar(phase, widthFraction = 0.16f, height = 12.dp)
            }
            Spacer(Modifier.height(Spacing.sm))
            SkeletonBar(phase, widthFraction = 0.82f, height = 15.dp)
            Spacer(Modifier.height(Spacing.xs))
            SkeletonBar(phase, widthFraction = 0.54f, height = 12.dp)
        }
    }
}

/**
 * This kind has no leading or trailing box. Its bar fractions are taken from the full row width,
 * inside the page side padding when sidePad is on.
 */
@Composable
private fun PlainSkeletonRow(phase: State<Float>) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = Spacing.md)) {
        SkeletonBar(phase, widthFraction = 0.94f, height = 15.dp)
        Spacer(Modifier.height(Spacing.xs))
        SkeletonBar(phase, widthFraction = 0.78f, height = 15.dp)
        Spacer(Modifier.height(Spacing.sm))
        SkeletonBar(phase, widthFraction = 0.46f, height = 11.dp)
    }
}
