/*
 * Shows one daily briefing. It loads a window of reports from the app container's repository,
 * picks the report for the requested day and slot, and keeps the outcome in a state holder that is
 * reset whenever day or slot changes. While loading it shows a skeleton. An error, a missing
 * report or a day absent from the window shows a centred note instead. A loaded report becomes a
 * lazy list of a banner, a dated title and the parsed body blocks, where each block type has its
 * own layout. Inline text carries article links as "daily-article" annotations, and a tap maps
 * back through the last text layout to hand the slug to onOpenArticle.
 */
package xyz.belrolor.app.ui.daily

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import xyz.belrolor.app.R
import xyz.belrolor.app.container
import xyz.belrolor.app.data.DailyReport
import xyz.belrolor.app.i18n.currentLang
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.common.ListSkeleton
import xyz.belrolor.app.ui.common.SkeletonRowKind
import xyz.belrolor.app.ui.common.dividerThickness
import xyz.belrolor.app.ui.flash.dailyImportanceRank
import xyz.belrolor.app.ui.flash.dailyIsRiskNote
import xyz.belrolor.app.ui.flash.dailyMissingText
import xyz.belrolor.app.ui.flash.dailyPick
import xyz.belrolor.app.ui.flash.dailyTableRows
import xyz.belrolor.app.ui.flash.dailyWindowMisses
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.capsuleBarBottomInset
import xyz.belrolor.app.ui.theme.dailyEmphasis
import xyz.belrolor.app.ui.theme.dividerColor
import xyz.belrolor.app.ui.theme.topBarInset

// Number of days of reports fetched when a specific day is requested.
const val DailyFetchLimit = 31

/**
 * Entry point. An empty day fetches a short recent window, while a named day fetches a month-sized
 * window and lets dailyPick choose the report for that day and slot.
 */
@Composable
fun DailyScreen(
    day: String,
    slot: String = "",
    onOpenArticle: (slug: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val repository = LocalContext.current.container().repository
    // Keying remember on day and slot means a new day or slot starts again from a loading state
    // instead of briefly showing the previous report.
    val state = remember(day, slot) { mutableStateOf(DailyState(loading = true)) }

    // The fallback message is resolved during composition and captured by the effect below for the
    // failure branch.
    val fetchFailedText = pick("\u8bfb\u53d6\u5931\u8d25", "Could not load")
    // The effect restarts with the same keys as the state, so each request writes into the state
    // holder created for it.
    LaunchedEffect(day, slot) {
        // For example, day "" asks for 2 days of reports, while day set to a date asks for
        // DailyFetchLimit (31) days.
        val windowDays = if (day.isEmpty()) 2 else DailyFetchLimit
        // On success both the chosen report and the missing flag come from the same fetched list.
        // On failure only loading and error are set, and the error text is shown in the note
        // branch.
        repository.dailyReports(windowDays).fold(
            onSuccess = { list ->
                state.value = DailyState(
                    loading = false,
                    report = dailyPick(list, day, slot),
                    missing = dailyWindowMisses(list, day),
                )
            },
            onFailure = { e ->
                state.value = DailyState(loading = false, error = e.message ?: fetchFailedText)
            },
        )
    }

    Column(modifier.fillMaxSize()) {
        val s = state.value
        val report = s.report
        // Order matters here: loading is checked first, and missing wins over a non-null report,
        // so a report is rendered only when it exists and the day was not flagged as missing.
        when {
            s.loading -> ListSkeleton(
                SkeletonRowKind.Plain,
                rows = 5,
                insetTop = topBarInset(),
                insetBottom = capsuleBarBottomInset(),
            )

            report == null || s.missing -> Column(
                Modifier.fillMaxSize().padding(horizontal = Spacing.pageSide),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Note precedence is the error, then the missing-day text, then the
                // not-yet-published text.
                val note = s.error
                    ?: if (s.missing) {
                        // The same limit used for the fetch window is passed in, so the message
                        // matches the number of days that were actually searched.
                        dailyMissingText(DailyFetchLimit, currentLang)
                    } else {
                        pick("\u8fd8\u6ca1\u6709\u5df2\u53d1\u5e03\u7684\u65e5\u62a5", "No briefing published yet")
                    }
                Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }

            else -> DailyBody(report, onOpenArticle)
        }
    }
}

/**
 * Renders a loaded report as one scrolling list whose top and bottom padding clear the top bar and
 * the capsule bar.
 */
@Composable
private fun DailyBody(
    report: DailyReport,
    onOpenArticle: (slug: String) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Parsing reruns only when the body string changes, not on every recomposition.
    val blocks = remember(report.body) { dailyBlocks(report.body) }
    LazyColumn(
        contentPadding = PaddingValues(
            top = topBarInset(),
            bottom = capsuleBarBottomInset(),
        ),
    ) {
        // The banner content lambda is a shared instance, so this item's content is the same
        // object on every composition.
        item(key = "banner", content = DailyScreenSingletons.bannerItem)
        item(key = "head") {
            Column(Modifier.fillMaxWidth().dailySidePad()) {
                Text(report.day, color = cs.outline, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.height(Spacing.xs))
                Text(report.title, color = cs.primary, style = MaterialTheme.typography.headlineMedium)
            }
        }
        // The title stays visible, and this note takes the place of the blocks that would follow
        // it.
        if (blocks.isEmpty()) {
            // A briefing with a title but no body lands here.
            item(key = "empty-body") {
                Text(
                    pick("\u8fd9\u4e00\u5929\u53ea\u6709\u6807\u9898\uff0c\u6b63\u6587\u8fd8\u6ca1\u5199\u3002", "This day has a title only; the body is not written yet."),
                    modifier = Modifier.fillMaxWidth().dailySidePad().padding(top = Spacing.md),
                    color = cs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // Blocks are keyed by position, so identical blocks never collide. A key stays tied to its
        // block only while the block order is unchanged.
        itemsIndexed(blocks, key = { index, _ -> index }) { _, block ->
            DailyBlockView(block, onOpenArticle)
        }
    }
}

/**
 * These gaps set the vertical rhythm: DailyBlockGap sits between blocks, DailyHeadingTop adds
 * extra space before headings and risk notes, and DailyRuleGap frames dividers.
 */
val DailyBlockGap = Spacing.sm
val DailyHeadingTop = Spacing.xl // breathing room above a section
val DailyRuleGap = Spacing.lg

// Horizontal page-side padding for the body's items.
private fun Modifier.dailySidePad(): Modifier = padding(horizontal = Spacing.pageSide)

/**
 * Shows the banner drawable at full width. When the drawable's intrinsic size gives a usable
 * ratio, the banner's height follows that ratio and the image is cropped to fill it.
 */
@Composable
internal fun DailyBanner(modifier: Modifier = Modifier) {
    val painter = painterResource(R.drawable.banner_belrolor_daily)
    // For example, an intrinsic size of 1080 by 360 gives 3.0, so the height is one third of the
    // width. A non-positive side gives 0, and then no aspect ratio is applied.
    val ratio = dailyBannerRatio(painter.intrinsicSize)
    Image(
        painter,
        contentDescription = "\u54c8\u5e0c\u65e5\u62a5\uff1a\u91cd\u8981\u7684 Web3 \u65f6\u523b\uff0c\u4e0d\u518d\u9519\u8fc7",
        contentScale = ContentScale.Crop,
        modifier = modifier.fillMaxWidth().then(if (ratio > 0f) Modifier.aspectRatio(ratio) else Modifier),
    )
}

// Renders one parsed block of the briefing.
@Composable
private fun DailyBlockView(block: DailyBlock, onOpenArticle: (slug: String) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Each branch sets its own vertical padding, so spacing between blocks comes from these
    // paddings and not from the list.
    when (block) {
        // Headings carry a primary accent bar on their leading edge.
        is DailyBlock.Heading -> Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(top = DailyHeadingTop, bottom = DailyBlockGap),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier.padding(top = 3.dp).width(3.dp).fillMaxHeight()
                    .background(cs.primary, RoundedCornerShape(2.dp)),
            )
            Spacer(Modifier.width(Spacing.sm))
            // For example, level 1 (or any lower value) uses titleLarge, while level 2 and deeper
            // use titleMedium.
            val heading = if (block.level <= 1) MaterialTheme.typography.titleLarge else MaterialTheme.typography.titleMedium
            DailyInlineText(block.text, heading, cs.onSurface, onOpenArticle, modifier = Modifier.weight(1f))
        }

        // A bullet with a lead phrase shows the lead, then the rest smaller and softer.
        is DailyBlock.Bullet -> Row(
            Modifier.fillMaxWidth().padding(vertical = DailyBlockGap),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier.padding(top = 7.dp).width(4.dp).height(4.dp)
                    .background(cs.outline, RoundedCornerShape(2.dp)),
            )
            Spacer(Modifier.width(Spacing.sm))
            // A non-null result is a lead and a remainder. Null means the whole bullet renders as
            // one line of body text.
            val split = dailyLead(block.text)
            if (split != null) {
                Column(Modifier.weight(1f)) {
                    DailyInlineText(split.first, MaterialTheme.typography.bodyMedium, cs.onSurface, onOpenArticle)
                    Spacer(Modifier.height(2.dp))
                    DailyInlineText(split.second, MaterialTheme.typography.bodySmall, cs.onSurfaceVariant, onOpenArticle)
                }
            } else {
                DailyInlineText(block.text, MaterialTheme.typography.bodyMedium, cs.onSurface, onOpenArticle, modifier = Modifier.weight(1f))
            }
        }

        // A quote is set off by a thin bar on its leading edge.
        is DailyBlock.Quote -> Row(
            Modifier.fillMaxWidth().height(IntrinsicSize.Min).padding(vertical = DailyBlockGap),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier.width(2.dp).fillMaxHeight().background(cs.outlineVariant),
            )
            DailyInlineText(
                block.text,
                MaterialTheme.typography.bodyMedium,
                cs.onSurfaceVariant,
                onOpenArticle,
                modifier = Modifier.padding(start = Spacing.sm).weight(1f),
            )
        }

        // This branch matches a single divider value by equality rather than by type.
        DailyDivider -> HorizontalDivider(
            Modifier.padding(vertical = DailyRuleGap),
            thickness = dividerThickness,
            color = dividerColor(),
        )

        is DailyBlock.Table -> DailyTableView(block, onOpenArticle)

        is DailyBlock.Paragraph -> {
            // A paragraph that dailyIsRiskNote accepts is set apart: it is smaller, centred and
            // framed by dividers above and below.
            if (dailyIsRiskNote(block.text)) {
                Column(
                    Modifier.fillMaxWidth().padding(top = DailyHeadingTop, bottom = DailyBlockGap),
                ) {
                    HorizontalDivider(thickness = dividerThickness, color = dividerColor())
                    Spacer(Modifier.height(Spacing.sm))
                    DailyInlineText(
                        block.text,
                        MaterialTheme.typography.bodySmall,
                        cs.onSurfaceVariant,
                        onOpenArticle,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(Spacing.sm))
                    HorizontalDivider(thickness = dividerThickness, color = dividerColor())
                }
            } else {
                DailyInlineText(
                    block.text,
                    MaterialTheme.typography.bodyMedium,
                    cs.onSurface,
                    onOpenArticle,
                    modifier = Modifier.fillMaxWidth().padding(vertical = DailyBlockGap),
                )
            }
        }
    }
}

/**
 * Renders a table as a list of dotted rows rather than a grid. dailyTableRows turns the header and
 * raw rows into entries with a title, a note and an importance value.
 */
@Composable
private fun DailyTableView(table: DailyBlock.Table, onOpenArticle: (slug: String) -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The rows are recomputed on each composition of this view.
    val rows = dailyTableRows(table.header, table.rows)
    Column(Modifier.fillMaxWidth().padding(vertical = DailyBlockGap)) {
        rows.forEach { row ->
            Row(
                Modifier.fillMaxWidth().padding(vertical = DailyBlockGap),
                verticalAlignment = Alignment.Top,
            ) {
                // Dot colour follows the row's importance rank.
                Box(
                    Modifier.padding(top = 7.dp).width(6.dp).height(6.dp)
                        .background(
                            when (dailyImportanceRank(row.importance)) {
                                "high" -> cs.error
                                "mid" -> MaterialTheme.colorScheme.tertiary
                                else -> cs.outline
                            },
                            RoundedCornerShape(3.dp),
                        ),
                )
                Spacer(Modifier.width(Spacing.sm))
                Column(Modifier.weight(1f)) {
                    DailyInlineText(
                        row.title,
                        MaterialTheme.typography.titleSmall,
                        cs.onSurface,
                        onOpenArticle,
                    )
                    // An empty note adds neither the spacer nor a second text.
                    if (row.note.isNotEmpty()) {
                        Spacer(Modifier.height(2.dp))
                        DailyInlineText(row.note, MaterialTheme.typography.bodySmall, cs.onSurfaceVariant, onOpenArticle)
                    }
                }
            }
        }
    }
}

// Builds the styled text; article links carry their slug as a "daily-article" annotation.
fun dailyInline(text: String, link: SpanStyle?): AnnotatedString = buildAnnotatedString {
    // Passing whether a link style exists lets the run splitter decide how links are marked. Runs
    // are appended in order, so the output text is the runs joined together.
    val runs = dailyInlineRuns(text, link != null)
    runs.forEach { run ->
        val target = run.slug
        when {
            target != null -> {
                // The annotation spans exactly the link text, and pop closes it before the next
                // run. This lets the tap lookup find the slug by character offset.
                pushStringAnnotation("daily-article", target)
                withStyle(link!!) { append(run.text) }
                pop()
            }
            // Bold runs without a slug get the shared emphasis style. A run with a slug gets only
            // the link style.
            run.bold -> withStyle(dailyEmphasis) { append(run.text) }
            else -> append(run.text)
        }
    }
}

/**
 * Draws annotated text, and only when it contains article links does it attach a tap detector that
 * resolves taps to slugs.
 */
@Composable
private fun DailyInlineText(
    text: String,
    style: TextStyle,
    color: Color,
    onOpenArticle: (slug: String) -> Unit,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
) {
    val cs = MaterialTheme.colorScheme
    // Links are always coloured with the theme's primary colour, over the base colour passed in.
    val annotated = dailyInline(text, SpanStyle(color = cs.primary))
    // Text without any link annotation gets no pointerInput, so taps on plain text are not handled
    // here.
    val plain = annotated.getStringAnnotations("daily-article", 0, annotated.length).isEmpty()
    // This holds the most recent layout, which onTextLayout writes after each layout pass. The tap
    // handler needs it to turn a position into a character offset.
    val layout = remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        annotated,
        style = style,
        color = color,
        textAlign = textAlign,
        modifier = if (plain) modifier else modifier.pointerInput(annotated) {
            detectTapGestures { offset ->
                val hit = layout.value?.getOffsetForPosition(offset) ?: return@detectTapGestures
                // This queries the zero-width range at the hit offset and opens the first matching
                // annotation's slug. A tap outside every link does nothing.
                annotated.getStringAnnotations("daily-article", hit, hit).firstOrNull()
                    ?.let { onOpenArticle(it.item) }
            }
        },
        onTextLayout = { layout.value = it },
    )
}

// Width-to-height ratio of the banner, or 0 when either side is not positive.
fun dailyBannerRatio(size: Size): Float =
    if (size.width > 0f && size.height > 0f) size.width / size.height else 0f
