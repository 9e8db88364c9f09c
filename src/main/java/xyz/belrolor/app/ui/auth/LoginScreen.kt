/*
 * Renders the sign-in page, which switches between an entry view and an email sign-in-link form
 * according to showEmailForm. Taps launch coroutines on the composition's scope that call
 * signInWithGoogle or sendLoginEmail, passing MutableState handles so that results land in the
 * same state the UI reads. Leaving the screen is driven by the collected session: a LaunchedEffect
 * on isLoggedIn calls onBack, whichever path caused the sign-in. The private composables below
 * draw the header, title, buttons, info card, footer and two Canvas glyphs, all sized from
 * LoginStyle and Spacing values.
 */
package xyz.belrolor.app.ui.auth

import android.app.Activity
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import xyz.belrolor.app.R
import xyz.belrolor.app.container
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.i18n.currentLang
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.settings.SettingsStore
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.BelrolorTextButton
import xyz.belrolor.app.ui.common.PageTopWash
import xyz.belrolor.app.ui.common.openWebpage
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.bluePrimary
import xyz.belrolor.app.ui.theme.googleBlue
import xyz.belrolor.app.ui.theme.googleGreen
import xyz.belrolor.app.ui.theme.googleRed
import xyz.belrolor.app.ui.theme.googleYellow
import xyz.belrolor.app.ui.theme.systemBarBottomInset
import xyz.belrolor.app.ui.theme.topBarInset

/**
 * Login screen. Reading works without an account; from here the user can sign in
 * with Google or request an email sign-in link. Leaves via [onBack] once signed in.
 */
@Composable
fun LoginScreen(onBack: () -> Unit) {
    // The same context serves two purposes: it supplies the container, and it is cast to Activity
    // for Google sign-in.
    val context = LocalContext.current
    // The container provides the settings flow read below and is passed to both sign-in helpers.
    val container = context.container()
    // This scope is cancelled when LoginScreen leaves composition, so any sign-in or send
    // coroutine launched from it stops with the screen.
    val scope = rememberCoroutineScope()
    // Collection runs only while the lifecycle is at least STARTED, and the given initial value is
    // shown until the store's first emission; the effect below re-runs each time isLoggedIn
    // changes and calls onBack immediately if it is already true.
    val session by container.settings.sessionInfo.collectAsStateWithLifecycle(
        SettingsStore.SessionInfo("", "", "", "", ""),
    )
    // Once signed in, leave the screen.
    LaunchedEffect(session.isLoggedIn) { if (session.isLoggedIn) onBack() }

    // The flag starts false and returns to false through OK or Cancel; only the email entry button
    // sets it.
    var showEmailForm by remember { mutableStateOf(false) }
    // Cancel does not clear this text, so reopening the form shows whatever was typed before.
    var email by remember { mutableStateOf("") }
    // The states are kept as handles too: sendLoginEmail / signInWithGoogle write the outcome.
    val sendingState = remember { mutableStateOf(false) }
    // The delegate and the handle wrap the same MutableState, so a value written by a helper
    // through the handle is what this variable reads on the next recomposition.
    var sending by sendingState
    val sentToState = remember { mutableStateOf<String?>(null) }
    var sentTo by sentToState
    val authErrorState = remember { mutableStateOf<String?>(null) }
    var authError by authErrorState
    val openingGoogleState = remember { mutableStateOf(false) }
    var openingGoogle by openingGoogleState
    val googleErrorState = remember { mutableStateOf<String?>(null) }
    var googleError by googleErrorState

    // Box lets PageTopWash take the full size behind a scrolling Column that is drawn on top of
    // it.
    Box(modifier = Modifier.fillMaxSize()) {
        // Page-top wash behind the content.
        PageTopWash(modifier = Modifier.matchParentSize())
        // The insets are applied after verticalScroll, so they pad the scrolled content rather
        // than the viewport; the top spacing therefore scrolls away with the page.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(top = topBarInset(), bottom = systemBarBottomInset())
                .padding(horizontal = Spacing.pageSide),
        ) {
            // The authored page opener.
            Spacer(Modifier.height(Spacing.xl))
            LoginBrandHeader()
            Spacer(Modifier.height(Spacing.lg))
            LoginTitleBlock()
            Spacer(Modifier.height(Spacing.xl))

            // Only one view is composed at a time, and state such as googleError is hidden, not
            // cleared, while the email form is open.
            if (!showEmailForm) {
                // Entry column: Google → email → quiet card → footer.
                EntryButton(
                    leading = {
                        GoogleGlyph(Modifier.size(LoginStyle.loginMarkSize))
                    },
                    title = pick("使用 Google 继续", "Continue with Google"),
                    onClick = {
                        // Needs an Activity context; while sign-in is open, show progress
                        // and ignore further taps.
                        if (!openingGoogle) {
                            (context as? Activity)?.let { activity ->
                                googleError = null
                                // The flag is set synchronously before launch, so a second tap is
                                // rejected by the guard above even before the coroutine starts; if
                                // the context is not an Activity, nothing happens and no error is
                                // shown.
                                openingGoogle = true
                                // The helper receives the error and busy handles and runs inside
                                // this scope, so it can write both without any callback into the
                                // composable.
                                scope.launch {
                                    // signIn returns the error text or null; on success the
                                    // LaunchedEffect on isLoggedIn dismisses the entry. The busy
                                    // flag is cleared either way, so the button accepts taps again.
                                    signInWithGoogle(container, activity, googleErrorState, openingGoogleState)
                                }
                            }
                        }
                    },
                    primary = true,
                )
                // The progress line is driven only by openingGoogle, so it disappears as soon as a
                // helper writes false into that handle.
                if (openingGoogle) {
                    Spacer(Modifier.height(Spacing.sm))
                    Text(
                        text = pick("正在打开 Google 登录页…", "Opening Google sign-in…"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // The error text appears beneath the Google button and is reset to null on the
                // next tap, before a new attempt starts.
                googleError?.let {
                    Spacer(Modifier.height(Spacing.sm))
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Spacer(Modifier.height(Spacing.md))
                // This button only opens the form and performs no network work.
                EntryButton(
                    leading = {
                        MailGlyph(Modifier.size(LoginStyle.loginMarkSize))
                    },
                    title = pick("使用邮箱继续", "Continue with email"),
                    onClick = { showEmailForm = true },
                )
                Spacer(Modifier.height(LoginStyle.loginQuietGap))
                LoginQuietCard()
                Spacer(Modifier.height(LoginStyle.loginFootGap))
                LoginFooter()
            } else {
                // Email sign-in link sub-form (no password).
                Text(
                    text = pick(
                        "输入邮箱，我们会发一封带登录链接的邮件。点链接即完成登录。",
                        "Enter your email and we will send a sign-in link. Tap the link to finish signing in.",
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(Spacing.md))
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(pick("邮箱", "Email")) },
                    singleLine = true,
                )
                Spacer(Modifier.height(Spacing.md))
                // The confirmation shows whichever address the helper stored, which is the trimmed
                // value captured when Send was tapped.
                sentTo?.let {
                    Text(
                        if (currentLang == AppLang.En) "Sent to $it — check your inbox and tap the sign-in link."
                        else "已发送到 $it，请查收邮件并点击登录链接。",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.height(Spacing.md))
                }
                // The error stays visible while the user edits the field and is cleared only when
                // the next send starts.
                authError?.let {
                    Spacer(Modifier.height(Spacing.sm))
                    Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
                Spacer(Modifier.height(Spacing.md))
                Row {
                    // The button has three modes: Send, Sending… while a request runs, and OK once
                    // sentTo is set; OK only resets sentTo and the form flag. For example, input
                    // of "   " is blank, so the button stays disabled until real text is typed.
                    BelrolorButton(
                        onClick = {
                            if (sentTo != null) {
                                // "好" closes the sub-form back to the entry state.
                                sentTo = null
                                showEmailForm = false
                            } else {
                                // These are set before launch, so the button disables itself and
                                // any old error disappears within the same frame as the tap.
                                sending = true
                                authError = null
                                val target = email.trim()
                                scope.launch {
                                    // sendEmailLink returns the error text or null: only a null
                                    // sets sentTo; an error stays in place under the field.
                                    sendLoginEmail(container, target, sendingState, authErrorState, sentToState)
                                }
                            }
                        },
                        enabled = !sending && (sentTo != null || email.isNotBlank()),
                    ) {
                        // Sending is checked before sentTo, so the busy label wins if both happen
                        // to be set.
                        Text(
                            when {
                                sending -> pick("发送中…", "Sending…")
                                sentTo != null -> pick("好", "OK")
                                else -> pick("发送", "Send")
                            },
                        )
                    }
                    Spacer(Modifier.width(Spacing.md))
                    // Cancel resets sentTo and sending but leaves email and authError as they are,
                    // and it does not cancel a send that was already launched.
                    BelrolorTextButton(onClick = {
                        sentTo = null; sending = false
                        showEmailForm = false
                    }) { Text(pick("取消", "Cancel")) }
                }
            }
        }
    }
}

/** Entry button: leading content, title and a trailing "›"; [primary] fills it with the primary color. */
@Composable
private fun EntryButton(
    leading: @Composable () -> Unit,
    title: String,
    onClick: () -> Unit,
    primary: Boolean = false,
) {
    // One shape is shared by clip and border so the outline follows the same rounded corners as
    // the fill.
    val shape = RoundedCornerShape(LoginStyle.loginCardRadius)
    // The content is white on the primary fill and otherwise onSurface; the leading glyph is not
    // tinted by it.
    val contentColor = if (primary) Color.White else MaterialTheme.colorScheme.onSurface
    // Modifier order matters here: clip precedes background and clickable, so both the fill and
    // the ripple are rounded, and padding comes after clickable so the whole row, edges included,
    // accepts taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(if (primary) LoginStyle.loginPrimaryHeight else LoginStyle.loginEntryHeight)
            .clip(shape)
            .background(if (primary) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface)
            .then(
                if (primary) Modifier
                else Modifier.border(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.28f), shape),
            )
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        leading()
        Spacer(Modifier.width(Spacing.md))
        // Weight 1f lets the title take the leftover width, which pins the arrow box to the end of
        // the row.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = contentColor,
            style = MaterialTheme.typography.titleMedium,
        )
        // A fixed-size box keeps the arrow in the same position whatever the title length.
        Box(modifier = Modifier.size(LoginStyle.loginEntryIcon), contentAlignment = Alignment.Center) {
            Text(
                "›",
                color = if (primary) Color.White.copy(alpha = 0.85f)
                else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleLarge,
            )
        }
    }
}

/** Full-width quiet card noting that reading needs no account. */
@Composable
private fun LoginQuietCard() {
    // Clip comes before background so the low-contrast fill takes the rounded corners; padding is
    // applied inside the fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(LoginStyle.loginQuietRadius))
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .padding(LoginStyle.loginQuietPadding),
    ) {
        Text(
            text = pick("无需账号也能读", "Read without an account"),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
        )
        Spacer(Modifier.height(Spacing.xs))
        Text(
            text = pick(
                "全部栏目、快讯与日历都对未登录读者开放",
                "Every section, newsflash and calendar is open to signed-out readers",
            ),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun LoginFooter() {
    // The context is captured here because openWebpage needs it when the link is tapped.
    val context = LocalContext.current
    // The row is centred, so the site label, separator and link sit together in the middle of the
    // width.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        Text("newsapp.example", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Text(" · ", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        // Only this text is clickable; clipping before clickable rounds the ripple, and the
        // padding after it enlarges the tap area beyond the glyphs.
        Text(
            text = pick("条款与隐私", "Terms & privacy"),
            modifier = Modifier
                .clip(RoundedCornerShape(Spacing.xs))
                .clickable { openWebpage(context, "https://newsapp.example/support") }
                .padding(horizontal = Spacing.xs, vertical = Spacing.xs),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** The authored page opener header: app-icon mark + 哈希视野. */
@Composable
private fun LoginBrandHeader() {
    // The shape is shared by the shadow and the clip so the shadow outline matches the rounded
    // icon.
    val shape = RoundedCornerShape(LoginStyle.loginCardRadius)
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The shadow is applied before clip and with clip = false, so it draws outside the image
        // bounds instead of being cut off by the clip that follows.
        Image(
            painter = painterResource(R.drawable.app_icon),
            contentDescription = null,
            modifier = Modifier
                .size(LoginStyle.loginBrandMark)
                .shadow(elevation = 6.dp, shape = shape, clip = false)
                .clip(shape),
            contentScale = ContentScale.Fit,
        )
        Spacer(Modifier.width(Spacing.md))
        // The name is a fixed string that does not pass through pick, so it reads the same in both
        // languages.
        Text(
            text = "哈希视野",
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/** Page title + the one-liner beneath it. */
@Composable
private fun LoginTitleBlock() {
    // The title and the subline below it are localised through pick; only their colours and type
    // styles differ.
    Column {
        Text(
            text = pick("登录", "Sign in"),
            style = MaterialTheme.typography.headlineMedium,
        )
        Spacer(Modifier.height(Spacing.sm))
        Text(
            text = pick("未登录也可以读全部内容。", "You can read everything without signing in."),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/** "G" mark drawn as colored arcs, no vendor asset. */
@Composable
private fun GoogleGlyph(modifier: Modifier) {
    Box(modifier = modifier) {
        // The Canvas fills the Box, so the glyph scales with whatever size the caller passes.
        Canvas(Modifier.matchParentSize()) {
            // The stroke is 22% of the shorter side, and the radius subtracts the stroke so the
            // ring's outer edge touches the bounds. For a 24 px box the stroke is 5.28 and the
            // radius 9.36, and 9.36 + 2.64 gives exactly 12.
            val stroke = size.minDimension * 0.22f
            val radius = (size.minDimension - stroke) / 2f
            val center = Offset(size.width / 2f, size.height / 2f)

            // Every arc shares one square of side 2 × radius centred in the box; butt caps make
            // adjacent segments meet without overlapping.
            fun arc(color: Color, startAngle: Float, sweepAngle: Float) {
                drawArc(
                    color = color,
                    startAngle = startAngle,
                    sweepAngle = sweepAngle,
                    useCenter = false,
                    topLeft = Offset(center.x - radius, center.y - radius),
                    size = Size(2 * radius, 2 * radius),
                    style = Stroke(width = stroke, cap = StrokeCap.Butt),
                )
            }

            // Angles are in degrees, clockwise from three o'clock. The segments run blue −10→50,
            // green 50→140, yellow 140→200 and red 200→280, leaving 280→350 open as the gap of the
            // letter.
            arc(googleRed, 200f, 80f)
            arc(googleYellow, 140f, 60f)
            arc(googleGreen, 50f, 90f)
            // The crossbar drawn next ends at center.x + radius, the middle of the ring stroke,
            // and uses the same stroke width so it joins the blue arc.
            arc(googleBlue, -10f, 60f)
            // The blue crossbar from the center to the right edge of the ring.
            drawLine(
                color = googleBlue,
                start = Offset(center.x, center.y),
                end = Offset(center.x + radius, center.y),
                strokeWidth = stroke,
            )
        }
    }
}

/** Envelope mark: rounded outline with a V-shaped flap. */
@Composable
private fun MailGlyph(modifier: Modifier) {
    Box(modifier = modifier) {
        Canvas(Modifier.matchParentSize()) {
            val color = bluePrimary
            // The stroke is 9% of the shorter side, and insetting by half of it keeps the left and
            // right outlines inside the bounds.
            val stroke = size.minDimension * 0.09f
            val inset = stroke / 2f
            val top = size.height * 0.18f
            val bodyWidth = size.width - stroke
            // The body starts at 18% of the height and spans 64%, so it ends at 82% and sits
            // vertically centred.
            val bodyHeight = size.height * 0.64f
            drawRoundRect(
                color = color,
                topLeft = Offset(inset, top),
                size = Size(bodyWidth, bodyHeight),
                cornerRadius = CornerRadius(size.minDimension * 0.16f),
                style = Stroke(width = stroke),
            )
            // The flap tip lies halfway down the body. For a 24 px box: top is 4.32, bodyHeight is
            // 15.36 and flapTip is 12, the vertical centre.
            val flapTip = top + bodyHeight * 0.5f
            drawLine(color, Offset(inset, top), Offset(size.width / 2f, flapTip), strokeWidth = stroke)
            // The two flap lines start at the body's top corners, inset and inset + bodyWidth
            // (which equals width minus inset), and meet at the horizontal centre.
            drawLine(color, Offset(inset + bodyWidth, top), Offset(size.width / 2f, flapTip), strokeWidth = stroke)
        }
    }
}
