package xyz.belrolor.app.ui.detail

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Copyright
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import xyz.belrolor.app.container
import xyz.belrolor.app.data.ReportKind
import xyz.belrolor.app.data.reportKindHint
import xyz.belrolor.app.data.reportKindLabel
import xyz.belrolor.app.data.reportSubmittable
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.i18n.currentLang
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.InputField
import xyz.belrolor.app.ui.common.PageTopWash
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.accentInk
import xyz.belrolor.app.ui.theme.navBarHairline
import xyz.belrolor.app.ui.theme.systemBarBottomInset
import xyz.belrolor.app.ui.theme.topBarInset

const val ReportSentToast = "已收到，我们会在 24 小时内处理"
const val ReportFailedToast = "没发出去，请稍后再试或到「我的」里联系我们"

// Type section: the report kinds rendered as tappable tiles, TileColumns per row.
const val TileColumns = 2
private val TileIconSize = 18.dp
private val TileCheckSize = 16.dp
// Alpha of the accent overlay on a selected tile; resting tiles use surfaceContainer.
private const val TileSelectedFillAlpha = 0.10f
// Thin border on every tile so tiles read as discrete controls at rest; selected overrides to 1dp.
private val TileRimWidth = 0.5.dp
private val TileSelectedRimWidth = 1.dp

const val ReportKindSectionLabel = "问题类型"
const val ReportContextLabel = "本条内容"

const val ContactLines = 1
const val ReasonMinLines = 1
/**
 * The details field grows without a line limit and relies on the page's verticalScroll.
 */
const val ReasonMaxLines = Int.MAX_VALUE
const val TitleMaxLines = 2
const val ReportPromiseNote = "提交后我们会在 24 小时内处理，联系方式只用于回信"
const val ReportEntryLabel = "举报/纠错"

// Section-label accent bar.
private val SectionBarWidth = 2.dp
private val SectionBarHeight = 14.dp
private val SectionBarRadius = 1.dp

// Section gap between major regions; field gap between details and contact.
val ReportSectionGap = Spacing.lg
val ReportFieldGap = Spacing.md
// Tight gap so a label reads as owned by the content directly beneath it.
val ReportLabelGap = Spacing.sm
// Tile grid spacing and the gap between tiles and the hint below them.
val ReportTileGap = Spacing.sm
val ReportHintGap = Spacing.xs
val ReportSubmitHeight = 48.dp

@Composable
fun ReportScreen(slug: String, onDone: () -> Unit) {
    val appContainer = LocalContext.current.container()
    val context = LocalContext.current
    // The factory is rebuilt only when slug or appContainer changes, so recomposition doesn't hand
    // viewModel() a new factory each frame.
    val factory = remember(slug, appContainer) {
        viewModelFactory {
            initializer {
                ReportViewModel(appContainer.repository, slug)
            }
        }
    }
    // Keying by slug gives each reported item its own ReportViewModel in the store; without the
    // key, a later slug would reuse the first instance, along with its title and outcome.
    val screenModel: ReportViewModel = viewModel(
        key = "report-$slug",
        factory = factory,
    )
    val state by screenModel.state.collectAsStateWithLifecycle()

    // Form fields use plain remember, not the ViewModel, so they reset when the composition is
    // recreated (for example on a configuration change). Only title and outcome outlive it.
    var kind by remember { mutableStateOf(ReportKind.Error) }
    var note by remember { mutableStateOf("") }
    var contact by remember { mutableStateOf("") }

    // In-flight flag drives the button label + disabled state.
    val sending = state.outcome == ReportOutcome.Sending
    // Strings are picked during composition because the LaunchedEffect block below cannot call
    // composable functions.
    val doneMessage = pick(ReportSentToast, "Received — we will handle it within 24 hours")
    val failedMessage = pick(ReportFailedToast, "Could not send. Try again later, or contact us from “Me”.")

    // Success confirms and pops back; failure shows one message and keeps the form.
    LaunchedEffect(state.outcome) {
        // The effect restarts only when outcome changes, so each distinct outcome is acted on once
        // per transition.
        when (state.outcome) {
            ReportOutcome.Done -> {
                Toast.makeText(context, doneMessage, Toast.LENGTH_SHORT).show()
                // Done is cleared before leaving, so if this slug's cached model is shown again it
                // won't replay the toast and pop.
                screenModel.resetOutcome()
                onDone()
            }
            // Failed is cleared after its toast, so a recreated screen won't show it again. The form
            // keeps its text and the button re-enables once sending is false.
            ReportOutcome.Failed -> {
                Toast.makeText(context, failedMessage, Toast.LENGTH_SHORT).show()
                screenModel.resetOutcome()
            }
            else -> Unit
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        PageTopWash(Modifier.matchParentSize())
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(
                    start = Spacing.pageSide,
                    top = Spacing.lg + topBarInset(),
                    end = Spacing.pageSide,
                    bottom = Spacing.lg + systemBarBottomInset(),
                ),
        ) {
                // Title box: read-only quote of the reported content, truncated to two lines.
                if (state.title.isNotBlank()) {
                    // This block and its trailing gap are skipped together when the title is
                    // blank, so the type section then starts at the top padding.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(MaterialTheme.shapes.medium)
                            .background(MaterialTheme.colorScheme.surfaceContainer)
                            .padding(Spacing.md),
                    ) {
                        // Eyebrow: small muted label above the quoted title.
                        Text(
                            text = pick(ReportContextLabel, "This article"),
                            style = MaterialTheme.typography.labelMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.height(ReportLabelGap))
                        Text(
                            text = state.title,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                            maxLines = TitleMaxLines,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    Spacer(Modifier.height(ReportSectionGap))
                }

                // Section eyebrow: the accent bar is the label's sibling in a centered Row, so it
                // stays on the text's optical center at any font scale.
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                    Box(
                        modifier = Modifier
                            .size(width = SectionBarWidth, height = SectionBarHeight)
                            .background(
                                color = MaterialTheme.colorScheme.primary,
                                shape = RoundedCornerShape(SectionBarRadius),
                            ),
                    )
                    Text(
                        text = pick(ReportKindSectionLabel, "What is the issue?"),
                        style = MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
                Spacer(Modifier.height(ReportLabelGap))
                // Loop ReportKindTile over enum entries, so a new ReportKind is handled automatically.
                Column(verticalArrangement = Arrangement.spacedBy(ReportTileGap)) {
                    // With TileColumns = 2 and five kinds, this yields rows of 2, 2 and 1. The
                    // last row takes the single-tile branch below.
                    for (rowKinds in ReportKind.entries.chunked(TileColumns)) {
                        // Row fills the column and tiles split it evenly (weight).
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(ReportTileGap),
                            verticalAlignment = Alignment.Top,
                        ) {
                            for (tileKind in rowKinds) {
                                ReportKindTile(
                                    item = tileKind,
                                    selected = tileKind == kind,
                                    // A row holding a single leftover tile stretches it across
                                    // so it doesn't sit at half width.
                                    modifier = if (rowKinds.size == 1) Modifier.fillMaxWidth() else Modifier.weight(1f),
                                    onClick = { kind = tileKind },
                                )
                            }
                        }
                    }
                }
                // One-line guidance on what the selected kind covers.
                Spacer(Modifier.height(ReportHintGap))
                Text(
                    text = reportKindHint(kind, currentLang),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )

                Spacer(Modifier.height(ReportSectionGap))

                // Edits that would exceed 2000 chars are dropped whole rather than truncated, so
                // an oversized paste leaves the previous text unchanged.
                InputField(
                    value = note,
                    onValueChange = { if (it.length <= 2000) note = it },
                    label = pick("说明", "Details"),
                    pick("必填", "Required"),
                    placeholder = "",
                    minLines = ReasonMinLines,
                    maxLines = ReasonMaxLines,
                    singleLine = false,
                    maxLength = 2000,
                    enabled = !sending,
                )

                Spacer(Modifier.height(ReportFieldGap))

                // The 200-char cap on contact is enforced only by onValueChange here, since
                // maxLength is null.
                InputField(
                    value = contact,
                    onValueChange = { if (it.length <= 200) contact = it },
                    label = pick("联系方式", "Contact"),
                    pick("选填", "Optional"),
                    placeholder = if (currentLang == AppLang.En) "Email or Telegram handle" else "邮箱或 Telegram 号",
                    minLines = ContactLines,
                    maxLines = ContactLines,
                    singleLine = true,
                    maxLength = null,
                    enabled = !sending,
                )

                Spacer(Modifier.height(ReportSectionGap))

                // Disabled until the input is submittable; while sending the label swaps to
                // "提交中…" and the button stays disabled.
                BelrolorButton(
                    onClick = { screenModel.submit(kind, note, contact) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = ReportSubmitHeight),
                    enabled = !sending && reportSubmittable(note, contact),
                ) { Text(if (sending) pick("提交中…", "Submitting…") else pick("提交", "Submit")) }

                Spacer(Modifier.height(ReportLabelGap))
                // Promise note under submit.
                Text(
                    text = pick(ReportPromiseNote, "We handle every report within 24 hours; contact details are only used to reply."),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
    }
}

/**
 * One report-reason tile: accent-tinted fill + rim + ink and a trailing check on the selected
 * tile, muted icon/ink otherwise. [onClick] rides [selectable] with the radio-button role.
 */
@Composable
private fun ReportKindTile(item: ReportKind, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val palette = MaterialTheme.colorScheme
    val shape = MaterialTheme.shapes.medium
    // Unselected tiles rest on the neutral surfaceContainer tone; only the selected tile gets an
    // accent-tinted overlay + stronger rim + accent ink.
    val contentColor = if (selected) accentInk(palette.background) else palette.onSurface

    // Order matters here. clip comes first so the selection ripple follows the rounded shape.
    // selectable comes before padding so the whole padded tile is the touch target.
    Row(
        modifier = modifier
            .clip(shape)
            .background(
                color = if (selected) palette.primary.copy(alpha = TileSelectedFillAlpha) else palette.surfaceContainer,
                shape = shape,
            )
            // Border on every tile: a thin rest rim separates each tile from the page;
            // the selected tile gets a 1dp primary rim.
            .border(
                width = if (selected) TileSelectedRimWidth else TileRimWidth,
                color = if (selected) palette.primary else navBarHairline(),
                shape = shape,
            )
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = Spacing.md, vertical = Spacing.lg),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
    ) {
        // The icon is decorative; the text label carries the kind's meaning for accessibility.
        Icon(
            imageVector = reportKindIcon(item),
            contentDescription = null,
            tint = if (selected) contentColor else palette.onSurfaceVariant,
            modifier = Modifier.size(TileIconSize),
        )
        Text(
            text = reportKindLabel(item, currentLang),
            style = MaterialTheme.typography.bodyMedium,
            color = contentColor,
            maxLines = 1, // clamp, don't wrap: keeps equal-width cells one-line
            overflow = TextOverflow.Ellipsis,
        )
        // The flexible spacer pushes the check mark to the trailing edge of the tile.
        Spacer(Modifier.weight(1f))
        if (selected) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                tint = contentColor,
                modifier = Modifier.size(TileCheckSize),
            )
        }
    }
}

// Per-issue icon for the report-reason tiles: one Material icon per ReportKind case.
private fun reportKindIcon(item: ReportKind): ImageVector = when (item) {
    // The when has no else branch, so adding a ReportKind won't compile until it is given an icon
    // here.
    ReportKind.Error -> Icons.Filled.ErrorOutline
    ReportKind.Takedown -> Icons.Filled.VisibilityOff
    ReportKind.Copyright -> Icons.Filled.Copyright
    ReportKind.Security -> Icons.Filled.Shield
    ReportKind.Other -> Icons.Filled.MoreHoriz
}

// Transparent-fill, muted-outline colors for report text fields.
@Composable
fun reportFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = MaterialTheme.colorScheme.onSurface,
    unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
    focusedBorderColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.7f),
    unfocusedBorderColor = navBarHairline(),
    focusedLabelColor = MaterialTheme.colorScheme.primary,
    unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant,
    cursorColor = MaterialTheme.colorScheme.primary,
)
