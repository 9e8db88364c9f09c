/*
 * Loads a capped batch of daily reports once and shows them as a tappable list, calling back with
 * the chosen report. One DailyListState value is replaced whole on success or failure, and the
 * `when` chooses among three views: a loading skeleton, a centered message, or a lazy list. Each
 * row pairs a fixed-width date column with the title and an optional one-line lead taken from the
 * report body.
 */
package xyz.belrolor.app.ui.daily

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import xyz.belrolor.app.container
import xyz.belrolor.app.data.DailyReport
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.common.ListSkeleton
import xyz.belrolor.app.ui.common.SkeletonRowKind
import xyz.belrolor.app.ui.common.dividerThickness
import xyz.belrolor.app.ui.flash.dailyContentInk
import xyz.belrolor.app.ui.flash.dailyDayNum
import xyz.belrolor.app.ui.flash.dailyDotPale
import xyz.belrolor.app.ui.flash.DailyDotSize
import xyz.belrolor.app.ui.flash.dailyMonthLabel
import xyz.belrolor.app.ui.flash.dailyRows
import xyz.belrolor.app.ui.flash.dailySlotSuffix
import xyz.belrolor.app.ui.flash.dailyTakeLines
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.capsuleBarBottomInset
import xyz.belrolor.app.ui.theme.dividerColor
import xyz.belrolor.app.ui.theme.metaGlyphsWidth
import xyz.belrolor.app.ui.theme.topBarInset

/** The daily report list: a fixed-width date column on the left (day number
 *  over the month line), then the title and the lead line on the right. The
 *  list is padded for the top bar and the bottom capsule bar. */
@Composable
fun DailyListScreen(
    onOpen: (DailyReport) -> Unit,
    modifier: Modifier = Modifier,
) {
    val repo = LocalContext.current.container().repository
    // Starts with loading = true so the skeleton shows on the first frame, before the fetch has
    // finished; remember keeps the state across recompositions.
    var state by remember { mutableStateOf(DailyListState(loading = true)) }
    // These strings are picked here so the failure branch can fall back to fetchFailed when the
    // throwable has no message.
    val fetchFailed = pick("读取失败", "Could not load")
    val noReports = pick("还没有已发布的日报", "No briefing published yet")

    // Keyed on Unit, so the fetch runs once each time this screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        // On success, dailyRows builds the rows from the reports, using the same DailyFetchLimit
        // as the request; on failure, rows stay empty and the error text is kept.
        repo.dailyReports(DailyFetchLimit)
            .onSuccess { reports ->
                state = DailyListState(loading = false, rows = dailyRows(reports, DailyFetchLimit))
            }
            .onFailure { t ->
                state = DailyListState(loading = false, error = t.message ?: fetchFailed)
            }
    }

    Column(modifier = modifier.fillMaxSize()) {
        // Branch order matters: loading is checked first, and any non-loading state with no rows
        // shows the message view, whether the cause is an error or an empty result.
        when {
            state.loading -> ListSkeleton(
                kind = SkeletonRowKind.Daily,
                insetTop = topBarInset(),
                insetBottom = capsuleBarBottomInset(),
            )
            // A failed fetch with message "timeout" shows "timeout"; a successful fetch that
            // yields no rows has error = null, so noReports shows.
            state.rows.isEmpty() ->
                Box(
                    Modifier.fillMaxSize().padding(horizontal = Spacing.pageSide),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = state.error ?: noReports,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            else ->
                LazyColumn(
                    contentPadding = PaddingValues(
                        start = Spacing.pageSide,
                        top = topBarInset(),
                        end = Spacing.pageSide,
                        bottom = capsuleBarBottomInset(),
                    ),
                ) {
                // Keyed by date+slot: a day can carry more than one report.
                itemsIndexed(state.rows, key = { _, r -> (r.day to r.slot) }) { i, report ->
                    Column(modifier = Modifier.animateItem()) {
                        // Dividers go only between rows, never above the first one. They are inset
                        // by the date-column width plus Spacing.md, so they start under the title
                        // column.
                        if (i > 0) {
                            HorizontalDivider(
                                modifier = Modifier.padding(start = dailyListDayWidth + Spacing.md),
                                thickness = dividerThickness,
                                color = dividerColor(),
                            )
                        }
                        // Only index 0 is flagged as latest, which colors its day number with the
                        // primary color.
                        DailyListRow(
                            report = report,
                            isLatest = i == 0,
                            onClick = { onOpen(report) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * One list row: the date column on the left, then the title and lead on the right, with the whole
 * row clickable.
 */
@Composable
private fun DailyListRow(
    report: DailyReport,
    isLatest: Boolean,
    onClick: () -> Unit,
) {
    val scheme = MaterialTheme.colorScheme
    // Clip comes before clickable so the press feedback keeps the rounded corners. Padding comes
    // after it, so the vertical padding is also part of the tap target.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Spacing.sm))
            .clickable { onClick() }
            .padding(vertical = Spacing.lg),
    ) {
        // Fixed-width date column, each line kept to a single line.
        Column(
            modifier = Modifier.width(dailyListDayWidth),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                dailyDayNum(report.day),
                style = MaterialTheme.typography.titleMedium,
                color = if (isLatest) scheme.primary else scheme.onSurface,
                maxLines = 1,
            )
            // A 1dp gap keeps the day number and the month line visually tight.
            Spacer(Modifier.height(1.dp))
            Text(
                dailyMonthLabel(report.day) + dailySlotSuffix(report.slot),
                style = MaterialTheme.typography.labelSmall,
                color = scheme.onSurfaceVariant,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(Spacing.md))
        // weight(1f) gives this column all the width left after the fixed date column and the
        // spacer.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                report.title,
                style = MaterialTheme.typography.titleSmall,
                color = scheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // Keyed on body, so the lead is recomputed only when the body changes, not on every
            // recomposition.
            val lead = remember(report.body) { dailyListLead(report.body) }
            // An empty lead removes the spacer and the dot row entirely, so the row shows only the
            // title.
            if (lead.isNotEmpty()) {
                Spacer(Modifier.height(Spacing.xs))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A corner radius of half the size turns the square box into a round dot.
                    Box(
                        modifier = Modifier
                            .size(DailyDotSize)
                            .background(dailyDotPale(scheme.background), RoundedCornerShape(DailyDotSize / 2)),
                    )
                    Spacer(Modifier.width(Spacing.sm))
                    Text(
                        text = lead,
                        style = MaterialTheme.typography.bodySmall,
                        color = dailyContentInk(),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}

/** The row's one lead line: the body's first line, its segments joined as
 *  plain text; empty when there is none. */
private fun dailyListLead(body: String): String =
    dailyTakeLines(body, 1).firstOrNull()
        ?.joinToString(separator = "") { it.text }
        .orEmpty()

/** Day-number column width: the shared meta-glyph measure. */
private val dailyListDayWidth: Dp
    /**
     * The getter is composable because metaGlyphsWidth is composable; it is evaluated on each read
     * rather than stored.
     */
    @Composable get() = metaGlyphsWidth()
