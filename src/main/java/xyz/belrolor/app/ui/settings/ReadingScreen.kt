/*
 * Renders a scrollable reading-stats page from the stats state exposed by a view model built with
 * the screen's context: three headline counts, a seven-bar chart of recent daily counts with
 * end-day labels, the top tags, and this week's finished reads. The composable only reads that
 * state and decides which sections appear, dropping the tag and finished-read sections when their
 * lists are empty and adding an empty-state note when nothing was read. readStatRows is a separate
 * pure helper that pairs read marks with cached content by slug, and the bar constants at the end
 * size the chart.
 */
package xyz.belrolor.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import xyz.belrolor.app.data.ContentCacheRow
import xyz.belrolor.app.data.ReadMarkSnapshot
import xyz.belrolor.app.data.ReadRow
import xyz.belrolor.app.i18n.currentLang
import xyz.belrolor.app.ui.common.dividerThickness
import xyz.belrolor.app.ui.common.hashtagText
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.dividerColor
import xyz.belrolor.app.ui.theme.isLightSurface
import xyz.belrolor.app.ui.theme.tintLight

@Composable
fun ReadingSection(tagLabel: (String) -> String, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // The initializer captures ctx, but it runs only when no ReadingViewModel exists yet for this
    // owner; later recompositions get the stored instance back from viewModel().
    val vm: ReadingViewModel = viewModel(factory = viewModelFactory {
        initializer { ReadingViewModel(ctx) }
    })
    // Collection pauses while the lifecycle is below STARTED, and each new stats value triggers
    // recomposition of the list.
    val stats by vm.stats.collectAsStateWithLifecycle()
    val tints = MaterialTheme.colorScheme
    // Tag chips use tintLight on a light background and fall back to surfaceVariant otherwise.
    val tintBg = if (tints.background.isLightSurface()) tintLight else tints.surfaceVariant

    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(top = pageTopInset(), bottom = Spacing.xl),
    ) {
        item {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.pageSide, vertical = Spacing.md),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Giving each of the three cells weight 1f splits the row into equal thirds
                // whatever the digit counts.
                StatCell(stats.weekRead.toString(), settingsCopy("本周阅读", currentLang), Modifier.weight(1f))
                StatCell(stats.weekBookmarks.toString(), settingsCopy("新增收藏", currentLang), Modifier.weight(1f))
                StatCell(stats.streakDays.toString(), settingsCopy("连续天数", currentLang), Modifier.weight(1f))
            }
            HorizontalDivider(thickness = dividerThickness, color = dividerColor())
        }
        item {
            Text(settingsCopy("近 7 日", currentLang), color = tints.outline, style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.padding(start = Spacing.pageSide, top = Spacing.lg))
            Spacer(Modifier.height(Spacing.sm))
            // The largest daily count is the scale denominator; coercing to at least 1 keeps an
            // empty or all-zero list from dividing by zero. For last7 = [0, 2, 4, 1, 0, 3, 1],
            // maxC is 4.
            val maxC = (stats.last7.maxOrNull() ?: 0).coerceAtLeast(1)
            Row(modifier = Modifier.fillMaxWidth().height(ReadingBarHeightDp.dp).padding(horizontal = Spacing.pageSide),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.Bottom) {
                // One bar per entry of last7, in list order; weight 1f gives every bar the same
                // width regardless of how many entries there are.
                stats.last7.forEach { c ->
                    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.BottomCenter) {
                        // The height is ReadingBarHeightDp scaled by c / maxC, then raised to
                        // ReadingBarMinDp. With maxC 4, c = 2 gives 29dp, c = 4 gives the full
                        // 58dp and c = 0 gives 0dp raised to 3dp, so empty days still show a stub.
                        Box(modifier = Modifier.fillMaxWidth()
                            .height((ReadingBarHeightDp.dp * c / maxC).coerceAtLeast(ReadingBarMinDp.dp))
                            .background(tints.primary.copy(alpha = ReadingBarAlpha), RoundedCornerShape(ReadingBarRadiusDp.dp)))
                    }
                }
            }
            Spacer(Modifier.height(Spacing.xs))
            Row(modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.pageSide),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top) {
                // Only the two end labels are drawn: dayLabel(6) at the left edge and dayLabel(0)
                // at the right, held apart by SpaceBetween.
                Text(vm.dayLabel(6), color = tints.outline, style = MaterialTheme.typography.labelSmall)
                Text(vm.dayLabel(0), color = tints.outline, style = MaterialTheme.typography.labelSmall)
            }
        }
        // The tag header and chips are left out entirely when there are no top tags.
        if (stats.topTags.isNotEmpty()) {
            item {
                Text(settingsCopy("读得最多的标签", currentLang), color = tints.outline, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(start = Spacing.pageSide, top = Spacing.lg))
                Spacer(Modifier.height(Spacing.sm))
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.pageSide),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                    verticalAlignment = Alignment.Top) {
                    // Each chip shows the token mapped through tagLabel and formatted by
                    // hashtagText, followed by its count. The 999dp corner radius rounds the ends
                    // fully at any chip height.
                    stats.topTags.forEach { t ->
                        Text("${hashtagText(tagLabel(t.token))} ${t.count}",
                            modifier = Modifier.background(tintBg, RoundedCornerShape(999.dp))
                                .padding(horizontal = Spacing.md, vertical = Spacing.sm),
                            color = tints.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
        if (stats.weekFinished.isNotEmpty()) {
            item {
                Text(settingsCopy("本周读完", currentLang), color = tints.outline, style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(start = Spacing.pageSide, top = Spacing.lg))
            }
            // Unkeyed, because two reads this week may share a title.
            items(stats.weekFinished) { row ->
                Column(modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.pageSide, vertical = Spacing.rowV),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start) {
                    // Titles are clipped to two lines; the day string is shown as given, with no
                    // formatting here.
                    Text(row.title, color = tints.onSurface, style = MaterialTheme.typography.titleMedium, maxLines = 2)
                    Spacer(Modifier.height(Spacing.xs))
                    Text(row.day, color = tints.outline, style = MaterialTheme.typography.labelSmall)
                }
                HorizontalDivider(thickness = dividerThickness, color = dividerColor())
            }
        }
        // The empty-state note needs both conditions; the headline cells and the chart above still
        // render, so an all-zero week shows three zeros and seven 3dp stubs.
        if (stats.weekRead == 0 && stats.weekFinished.isEmpty()) {
            item {
                Text(settingsCopy("这周还没有读完一条。读满一条，这里就会长出你的第一根柱子。", currentLang),
                    color = tints.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(Spacing.pageSide))
            }
        }
    }
}

@Composable
private fun StatCell(value: String, label: String, modifier: Modifier = Modifier) {
    val tints = MaterialTheme.colorScheme
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(value, color = tints.onSurface, style = MaterialTheme.typography.displaySmall)
        Spacer(Modifier.height(Spacing.xs))
        Text(label, color = tints.outline, style = MaterialTheme.typography.labelMedium)
    }
}

// ── Stats logic (pure) ───────────────────────────────────────────────────────

// Joins read marks with cached content by slug; missing cache entries yield empty title and tags.
internal fun readStatRows(reads: List<ReadRow>, cached: List<ContentCacheRow>): List<ReadMarkSnapshot> {
    // associateBy keeps the last cached row when several share a slug.
    val bySlug = cached.associateBy { it.slug }
    // Produces one snapshot per read mark, in the same order, so repeated reads of one slug each
    // get their own entry.
    return reads.map { r ->
        val c = bySlug[r.slug]
        ReadMarkSnapshot(r.slug, r.readAtEpoch, c?.title ?: "", c?.tags ?: "")
    }
}

/**
 * The height of a bar whose count equals maxC; the chart row uses the same value as its fixed
 * height.
 */
const val ReadingBarHeightDp = 58          // tallest bar
/**
 * Also lifts small nonzero counts: 1 read against a maximum of 30 scales to about 1.9dp and is
 * drawn at 3dp.
 */
const val ReadingBarMinDp = 3              // zero-day floor
const val ReadingBarRadiusDp = 3
/**
 * Applied to the theme's primary colour for every bar.
 */
const val ReadingBarAlpha = 0.85f          // active bar tint
