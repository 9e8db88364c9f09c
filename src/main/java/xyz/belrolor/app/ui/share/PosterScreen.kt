/*
 * Shows the poster for one event slug and offers ways to save or share it. A PosterViewModel keyed
 * by the slug holds the state: the rendered bitmap, the event detail, and a failure flag. The
 * screen collects that state and picks one of three previews: the image, a retry/link fallback, or
 * a spinner. A bottom tray is drawn over the preview, and its buttons pass the bitmap and detail
 * to the gallery and share helpers. The tray buttons are enabled only when the data they need is
 * present.
 */
package xyz.belrolor.app.ui.share

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import xyz.belrolor.app.container
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.data.labelOf
import xyz.belrolor.app.i18n.currentLang
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.BelrolorTextButton
import xyz.belrolor.app.ui.common.eventTypeLabel
import xyz.belrolor.app.ui.detail.detailPageUrl
import xyz.belrolor.app.ui.detail.shareDetailUrl
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.BarFadeHeight
import xyz.belrolor.app.ui.theme.BarRimWidth
import xyz.belrolor.app.ui.theme.BarSheenDepth
import xyz.belrolor.app.ui.theme.tintLight
import xyz.belrolor.app.ui.theme.topBarInset

// The poster page: a preview of the rendered poster above a bottom tray
// with save and share actions.

// Corner radius of the poster preview.
val PosterPreviewCorner = 16.dp

// Alpha of the bottom tray's tint.
private const val PosterTrayVeil = 0.94f

// Height of the tray's action buttons.
private val PosterExitHeight = 44.dp

/**
 * The slug picks the ViewModel instance, and bootstrap may be null. In that case event types are
 * labelled without a bootstrap label.
 */
@Composable
fun PosterScreen(slug: String, bootstrap: Bootstrap?) {
    val context = LocalContext.current
    // The repository for the ViewModel comes from the app container reached through this context.
    val container = context.container()
    val lang = currentLang
    // The key "poster-$slug" gives each slug its own ViewModel in the store. The factory is used
    // only when no instance exists under that key yet. So a factory re-remembered for a new
    // bootstrap or language does not replace an existing instance.
    val viewModel: PosterViewModel = viewModel(
        key = "poster-$slug",
        factory = remember(slug, container, bootstrap, lang) {
            viewModelFactory {
                // The application context is passed rather than the composition's context, so the
                // ViewModel does not hold an Activity-scoped context. The lambda captures the lang
                // and bootstrap values current when the factory was built.
                initializer {
                    // Event type labels follow the UI language.
                    PosterViewModel(
                        repo = container.repository,
                        slug = slug,
                        appContext = context.applicationContext,
                        typeLabel = { raw -> eventTypeLabel(raw, bootstrap?.let { labelOf(it, raw) }, lang) },
                        lang = lang,
                    )
                }
            }
        },
    )
    // Collection pauses while the lifecycle is below STARTED. Each new state recomposes the
    // preview and re-evaluates the tray buttons' enabled flags.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Navigation bar padding here keeps the bottom-aligned tray clear of the system navigation
    // bar.
    Surface(
        modifier = Modifier.fillMaxSize().navigationBarsPadding(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // Children of this Box stack in order. The tray comes after the preview column, so it is
        // drawn on top of it.
        Box(Modifier.fillMaxSize()) {
            // The preview sits below the status bar and the top bar inset.
            Column(Modifier.fillMaxSize().statusBarsPadding()) {
                // The weight gives this box all the height the column has left. Clipping to the
                // rounded shape also cuts off scrolled content at the corners.
                Box(
                    Modifier.weight(1f)
                        .fillMaxWidth()
                        .padding(
                            start = Spacing.pageSide,
                            top = topBarInset() + Spacing.lg,
                            end = Spacing.pageSide,
                            bottom = Spacing.lg,
                        )
                        .clip(RoundedCornerShape(PosterPreviewCorner)),
                ) {
                    val image = state.image
                    // The image is checked first. If a bitmap is present it is shown even when the
                    // failed flag is also set, and the spinner shows only when neither holds.
                    if (image != null) {
                        // Centered when the poster fits, scrollable when it is
                        // taller than the available height.
                        BoxWithConstraints(Modifier.fillMaxSize()) {
                            // The Box centers the column when the column is shorter than the
                            // available height.
                            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                // verticalScroll needs a bounded height, so heightIn caps the
                                // column at the measured maxHeight. A short poster makes a short
                                // column that the Box centers. A tall one stops at maxHeight and
                                // scrolls instead.
                                Column(
                                    Modifier
                                        .fillMaxWidth()
                                        .heightIn(max = this@BoxWithConstraints.maxHeight)
                                        .verticalScroll(rememberScrollState()),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                ) {
                                    // The top gap is the tray's fade height plus xl spacing,
                                    // placed above the image.
                                    Spacer(Modifier.height(BarFadeHeight + Spacing.xl))
                                    // With fillMaxWidth and FillWidth, the image height follows
                                    // the bitmap's aspect ratio. For example, a 1080×1920 bitmap
                                    // shown 360dp wide takes 640dp.
                                    Image(
                                        bitmap = image.asImageBitmap(),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(PosterPreviewCorner)),
                                        contentScale = ContentScale.FillWidth,
                                    )
                                    // The tray overlays the preview, so the poster's end scrolls
                                    // up above it.
                                    Spacer(Modifier.height(PosterExitHeight + Spacing.md * 2))
                                }
                            }
                        }
                    } else if (state.failed) {
                        // Drawing failed: offer a retry or sharing the plain link.
                        Column(
                            Modifier.fillMaxSize(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Center,
                        ) {
                            // The hint is built once and reused for both the message text and the
                            // toast shown when the link is shared.
                            val fallbackHint = pick("海报没画出来，这次分享的是网址", "Couldn't draw the poster — sharing the link instead")
                            Text(
                                text = fallbackHint,
                                color = MaterialTheme.colorScheme.onSurface,
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            // The row holds the fallback actions, spaced md apart.
                            Row(Modifier.padding(top = Spacing.lg), horizontalArrangement = Arrangement.spacedBy(Spacing.md)) {
                                // Retry calls draw on the same ViewModel. The state then goes back
                                // through the image, failed, or spinner branches as it changes.
                                BelrolorTextButton(onClick = viewModel::draw) { Text(pick("重试", "Retry")) }
                                // The link button appears only when the detail has loaded, because
                                // shareDetailUrl needs it. If the detail is missing, only Retry is
                                // offered.
                                state.detail?.let { detail ->
                                    BelrolorTextButton(
                                        onClick = {
                                            Toast.makeText(context, fallbackHint, Toast.LENGTH_SHORT).show()
                                            shareDetailUrl(context, detail)
                                        },
                                    ) { Text(pick("分享网址", "Share link")) }
                                }
                            }
                        }
                    } else {
                        // The spinner shows while there is no image and no failure.
                        CircularProgressIndicator(
                            modifier = Modifier.align(Alignment.Center),
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            }

            // Bottom action tray.
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(tintLight.copy(alpha = PosterTrayVeil)),
            ) {
                // Fade above the tray's top edge, running into the tray tint.
                Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .offset(y = -BarFadeHeight)
                        .height(BarFadeHeight)
                        .background(
                            Brush.verticalGradient(
                                0f to tintLight.copy(alpha = 0f),
                                1f to tintLight.copy(alpha = PosterTrayVeil),
                            ),
                        ),
                )
                // Thin white rim along the tray's top edge.
                Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .height(BarRimWidth)
                        .background(Color.White.copy(alpha = 0.6f)),
                )
                // White sheen fading down from the tray's top edge.
                Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .fillMaxWidth()
                        .height(BarSheenDepth)
                        .background(
                            Brush.verticalGradient(
                                0f to Color.White.copy(alpha = 0.2f),
                                1f to Color.Transparent,
                            ),
                        ),
                )
                // The row's height is md + PosterExitHeight + md. This matches the bottom spacer
                // under the poster, so the poster's last part can scroll clear of the tray.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            start = Spacing.pageSide,
                            end = Spacing.pageSide,
                            top = Spacing.md,
                            bottom = Spacing.md,
                        ),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                ) {
                    // The enabled flag and the let inside onClick both test the image. The title
                    // falls back to an empty string when the detail has not loaded.
                    BelrolorTextButton(
                        onClick = {
                            state.image?.let { savePosterToGallery(context, it, state.detail?.title.orEmpty()) }
                        },
                        modifier = Modifier.weight(1f).height(PosterExitHeight),
                        enabled = state.image != null,
                    ) { Text(pick("保存到相册", "Save to gallery")) }
                    // This button needs both the bitmap and the detail, because the share carries
                    // the detail's title and page URL. The two buttons split the row width
                    // equally, minus the sm gap.
                    BelrolorButton(
                        onClick = {
                            val image = state.image
                            val detail = state.detail
                            if (image != null && detail != null) {
                                // Image and detail are read into locals so that the null checks
                                // above cover the values passed here. The link comes from
                                // detailPageUrl for this detail.
                                sharePoster(context, image, detail.title, detailPageUrl(detail))
                            }
                        },
                        modifier = Modifier.weight(1f).height(PosterExitHeight),
                        enabled = state.image != null && state.detail != null,
                    ) { Text(pick("分享海报", "Share poster")) }
                }
            }
        }
    }
}
