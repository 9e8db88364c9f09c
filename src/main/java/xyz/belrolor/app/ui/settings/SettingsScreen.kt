/*
 * Runs the settings screen: a home page of grouped rows and eight sub-pages, chosen by one
 * saveable section value instead of navigation routes. Each page collects flows from
 * container.settings with explicit initial values, so the first frame shows defaults until the
 * store emits. Writes go back through coroutines in the composable's scope. Longer work such as
 * the update check, sign-out, device deregistration, the column application and clearing offline
 * content is handed to suspend helpers, along with the MutableState holders they update. Dialogs
 * are driven by boolean or nullable state and are drawn after the page content, so they sit on top
 * of it.
 */
package xyz.belrolor.app.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import android.widget.Toast
import androidx.activity.compose.BackHandler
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TimePicker
import androidx.compose.material3.rememberTimePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.BuildConfig
import xyz.belrolor.app.container
import xyz.belrolor.app.data.Bootstrap
import xyz.belrolor.app.data.LocalCounts
import xyz.belrolor.app.data.MyAuthorState
import xyz.belrolor.app.data.VersionManifest
import xyz.belrolor.app.data.tagLabelOf
import xyz.belrolor.app.i18n.AppLang
import xyz.belrolor.app.i18n.currentLang
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.settings.QuietHours
import xyz.belrolor.app.settings.ThemeMode
import xyz.belrolor.app.settings.formatMinute
import xyz.belrolor.app.settings.notificationSettingsIntent
import xyz.belrolor.app.ui.Route
import xyz.belrolor.app.ui.common.BelrolorButton
import xyz.belrolor.app.ui.common.BelrolorTextButton
import xyz.belrolor.app.ui.common.MonogramAvatar
import xyz.belrolor.app.ui.common.appShareTextOf
import xyz.belrolor.app.ui.common.noMailToast
import xyz.belrolor.app.ui.common.openWebpage
import xyz.belrolor.app.ui.common.runImplicit
import xyz.belrolor.app.ui.common.tagTokenLabel
import xyz.belrolor.app.ui.common.versionLineOf
import xyz.belrolor.app.ui.theme.FontSizeOption
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.ui.theme.topBarInset
import xyz.belrolor.app.update.CheckResult
import xyz.belrolor.app.update.checkRowOf
import xyz.belrolor.app.ui.update.UpdateDialog

// 关于与支持：对外地址
private const val SettingsHelpMailValue = "feedback@portal.example"
/**
 * Both legal pages and the website row build on BuildConfig.WEB_BASE, so changing that value moves
 * all three.
 */
private val SettingsTermsUrl = BuildConfig.WEB_BASE + "/terms"
private val SettingsPrivacyUrl = BuildConfig.WEB_BASE + "/privacy"

// 更新组
private const val SettingsGroupUpdate = "更新"
private const val SettingsUpdateRowCheck = "检查更新"
private const val SettingsDataRowDatabase = "数据库"
private const val SettingsPrefGroupLang = "语言"

/**
 * Pages start below the root's top bar. The spacer sits inside the scrolling column, so it scrolls
 * away with the content.
 */
@Composable
fun pageTopInset(): Dp = topBarInset()

/** Every section row on the main page: its icon (same name as the section) and its note. */
private fun sectionNoteOf(section: SettingsSection): String = when (section) {
    // The when lists every section with no else branch, so a new SettingsSection does not compile
    // until it gets a note here.
    SettingsSection.Push -> SettingsRowPushNote
    SettingsSection.ApplyColumn -> SettingsRowApplyNote
    SettingsSection.Bookmark -> SettingsRowBookmarkNote
    SettingsSection.Reading -> SettingsRowReadingNote
    SettingsSection.Preferences -> SettingsRowPreferencesNote
    SettingsSection.Data -> SettingsRowDataNote
    SettingsSection.Help -> SettingsRowHelpNote
    SettingsSection.About -> SettingsRowAboutNote
}

/**
 * 设置页。分区（[SettingsSection]）是本屏内的子页：点分区行进入，系统返回键回到设置首页；
 * 不另开路由。[onOpen] 打开路由（登录 = [Route.LOGIN]），[onOpenDetail] 打开收藏里的一条。
 * [onSection] 每次切换子页时回报当前分区（首页为 null），供根布局的顶栏显示标题。
 */
@Composable
fun SettingsScreen(
    bootstrap: Bootstrap,
    onOpen: (route: String) -> Unit,
    onOpenDetail: (slug: String) -> Unit,
    modifier: Modifier = Modifier,
    onSection: (SettingsSection?) -> Unit = {},
) {
    // Null means the home page. rememberSaveable keeps the open sub-page across rotation and
    // activity recreation.
    var section by rememberSaveable { mutableStateOf<SettingsSection?>(null) }
    // Back is intercepted only while a sub-page is open; on the home page it passes on to outer
    // handlers.
    BackHandler(enabled = section != null) { section = null }
    // Keyed on section, so the top bar is told on every switch, including the first null and a
    // value restored after recreation.
    LaunchedEffect(section) { onSection(section) }
    val lang = currentLang

    Box(modifier = modifier.fillMaxSize()) {
        when (section) {
            null -> SettingsHome(onOpen = onOpen, onSectionClick = { section = it })
            SettingsSection.Push -> PushSettingsPage()
            SettingsSection.ApplyColumn -> ApplyColumnPage(onOpen = onOpen)
            SettingsSection.Bookmark -> BookmarkScreen(bootstrap = bootstrap, onOpen = onOpenDetail)
            // In English the tag label comes from the token itself; in any other language it is
            // looked up in bootstrap.
            SettingsSection.Reading -> ReadingSection(
                tagLabel = { token -> if (lang == AppLang.En) tagTokenLabel(token) else bootstrap.tagLabelOf(token) },
            )
            SettingsSection.Preferences -> PreferencesPage()
            SettingsSection.Data -> DataSettingsPage()
            SettingsSection.Help -> HelpPage()
            SettingsSection.About -> AboutPage()
        }
    }
}

// ── 首页 ─────────────────────────────────────────────────────────────────────

@Composable
private fun SettingsHome(onOpen: (String) -> Unit, onSectionClick: (SettingsSection) -> Unit) {
    val context = LocalContext.current
    val container = context.container()
    val scope = rememberCoroutineScope()
    val lang = currentLang

    // 检查更新的状态：null = 还没查过。
    val checkRes = remember { mutableStateOf<CheckResult?>(null) }
    val manualFound = remember { mutableStateOf<VersionManifest?>(null) }
    val updateOpen = remember { mutableStateOf(false) }
    // The update check reads update and ignoredCode; the initial 0 stands until the settings store
    // emits.
    val update = container.updates.available.collectAsStateWithLifecycle()
    val ignoredCode = container.settings.ignoredUpdate.collectAsStateWithLifecycle(initialValue = 0)

    // SettingsIcon.valueOf(section.name) needs an icon with exactly the section's enum name, or it
    // throws IllegalArgumentException when the row composes.
    fun sectionRow(section: SettingsSection): @Composable () -> Unit = {
        SettingsRow(
            title = section.title,
            subtitle = sectionNoteOf(section),
            leading = { SettingsIconBadge(icon = SettingsIcon.valueOf(section.name)) },
            trailing = { SettingsChevron() },
            onClick = { onSectionClick(section) },
        )
    }

    // The account card comes first, then four groups of two section rows each, then the update
    // group.
    SettingsPage {
        AccountCard(onLogin = { onOpen(Route.LOGIN) })
        SettingsGroup(SettingsGroupContent, sectionRow(SettingsSection.Push), sectionRow(SettingsSection.ApplyColumn))
        SettingsGroup(SettingsGroupReading, sectionRow(SettingsSection.Bookmark), sectionRow(SettingsSection.Reading))
        SettingsGroup(SettingsGroupDevice, sectionRow(SettingsSection.Preferences), sectionRow(SettingsSection.Data))
        SettingsGroup(SettingsGroupAbout, sectionRow(SettingsSection.Help), sectionRow(SettingsSection.About))
        SettingsGroup(
            SettingsGroupUpdate,
            {
                // checkRowOf turns the current check state and this build's version into a note
                // and a trailing value. An empty value drops the trailing slot entirely.
                val row = checkRowOf(checkRes.value, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE, lang)
                SettingsRow(
                    title = SettingsUpdateRowCheck,
                    subtitle = row.note,
                    leading = { SettingsIconBadge(icon = SettingsIcon.Update) },
                    trailing = if (row.value.isNotEmpty()) {
                        { SettingsValue(row.value) }
                    } else {
                        null
                    },
                    onClick = {
                        // One check at a time.
                        if (checkRes.value != CheckResult.Checking) {
                            checkRes.value = CheckResult.Checking
                            scope.launch {
                                // The helper gets the state holders themselves, so it can write
                                // the result, the found manifest and the dialog flag after the
                                // screen has recomposed.
                                checkForUpdates(container, checkRes, manualFound, update, ignoredCode, updateOpen)
                            }
                        }
                    },
                )
            },
        )
    }

    // The dialog needs both the open flag and a manifest. Dismissing clears only the flag, so
    // manualFound keeps the last manifest.
    val found = manualFound.value
    if (updateOpen.value && found != null) {
        UpdateDialog(manifest = found, onDismiss = { updateOpen.value = false })
    }
}

/** 账号卡：已登录显示头像、名字与「退出」；未登录是一行「登录」。 */
@Composable
private fun AccountCard(onLogin: () -> Unit) {
    val context = LocalContext.current
    val container = context.container()
    val scope = rememberCoroutineScope()
    // Initial null makes the card show the sign-in row until the session flow first emits.
    val session by container.settings.sessionInfo.collectAsStateWithLifecycle(initialValue = null)
    // Resolved here during composition and captured by the sign-out coroutine, which shows it
    // after signing out.
    val signedOutText = pick("已退出登录", "Signed out")
    val info = session

    Spacer(modifier = Modifier.height(SettingsGroupGap))
    // Signed out, or no session yet: show a single sign-in row and return before the profile
    // layout.
    if (info == null || !info.isLoggedIn) {
        SettingsCard {
            SettingsRow(
                title = pick("登录", "Sign in"),
                subtitle = pick("登录后可以评论、收站内消息、申请专栏", "Sign in to comment, get notifications and apply for a column"),
                leading = { SettingsIconBadge(icon = SettingsIcon.Account) },
                trailing = { SettingsChevron() },
                onClick = onLogin,
            )
        }
        return
    }
    // Falls back from display name to email to uid. With an empty display name and email "x", the
    // card shows "x".
    val name = info.displayName.ifEmpty { info.email }.ifEmpty { info.uid }
    SettingsCard {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = SettingsRowPadH, vertical = SettingsRowPadV),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(SettingsAccountAvatar), contentAlignment = Alignment.Center) {
                MonogramAvatar(name = name, size = SettingsAccountLetterAvatar)
            }
            Spacer(modifier = Modifier.width(SettingsAccountStackGap))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = name,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = SettingsAccountGlyph,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The email line is skipped when it is empty or is already shown as the name by
                // the fallback above.
                if (info.email.isNotEmpty() && info.email != name) {
                    Spacer(modifier = Modifier.height(SettingsOpticalInset))
                    Text(
                        text = info.email,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            BelrolorTextButton(
                onClick = { scope.launch { signOutAndNotify(container, context, signedOutText) } },
                content = SettingsScreenSingletons.signOutLabel,
            )
        }
    }
}

// ── 推送与通知 ────────────────────────────────────────────────────────────────

@Composable
private fun PushSettingsPage() {
    val container = LocalContext.current.container()
    val scope = rememberCoroutineScope()
    // The default QuietHours() fills the rows until the stored value arrives.
    val quiet by container.settings.quietHours.collectAsStateWithLifecycle(initialValue = QuietHours())
    val silent by container.settings.silentNotify.collectAsStateWithLifecycle(initialValue = false)
    // Which end of the quiet period is being edited; null means no time dialog is open.
    var picking by remember { mutableStateOf<QuietEdge?>(null) }

    SettingsPage {
        Spacer(modifier = Modifier.height(SettingsGroupGap))
        SettingsCard(content = SettingsScreenSingletons.notificationContent)
        SettingsGroup(
            SettingsPushGroupQuiet,
            {
                SettingsSwitchRow(
                    title = SettingsPushQuietSwitch,
                    subtitle = SettingsPushQuietSwitchNote,
                    leading = { SettingsIconBadge(icon = SettingsIcon.Quiet) },
                    checked = quiet.enabled,
                    onCheckedChange = { on -> scope.launch { container.settings.setQuietHours(quiet.copy(enabled = on)) } },
                )
            },
            {
                SettingsRow(
                    title = SettingsPushQuietStart,
                    leading = { SettingsIconBadge(icon = SettingsIcon.Time) },
                    trailing = { SettingsValue(formatMinute(quiet.startMin), enabled = quiet.enabled) },
                    onClick = { picking = QuietEdge.Start },
                )
            },
            {
                SettingsRow(
                    title = SettingsPushQuietEnd,
                    leading = { SettingsIconBadge(icon = SettingsIcon.Time) },
                    trailing = { SettingsValue(formatMinute(quiet.endMin), enabled = quiet.enabled) },
                    onClick = { picking = QuietEdge.End },
                )
            },
        )
        SettingsGroup(
            SettingsPushGroupSound,
            {
                SettingsSwitchRow(
                    title = SettingsPushSilentSwitch,
                    subtitle = SettingsPushSilentSwitchNote,
                    checked = silent,
                    onCheckedChange = { on -> scope.launch { saveSilentNotify(container, on) } },
                )
            },
        )
        SettingsGroup(SettingsPushGroupDevice, SettingsScreenSingletons.deviceAccessRows)
    }

    // The dialog exists only while picking is set. Closing it removes it from composition, so the
    // next opening rebuilds the picker from the stored minute.
    picking?.let { edge ->
        QuietTimeDialog(
            edge = edge,
            minute = if (edge == QuietEdge.Start) quiet.startMin else quiet.endMin,
            onDismiss = { picking = null },
            onPick = { minute ->
                picking = null
                val next = if (edge == QuietEdge.Start) quiet.copy(startMin = minute) else quiet.copy(endMin = minute)
                scope.launch { container.settings.setQuietHours(next) }
            },
        )
    }
}

/** 静默时段的一端：24 小时制时间选择。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun QuietTimeDialog(edge: QuietEdge, minute: Int, onDismiss: () -> Unit, onPick: (Int) -> Unit) {
    // Splits a minute of the day into hour and minute. For example, 1350 becomes 22:30, and
    // confirming gives back 22 * 60 + 30 = 1350.
    val state = rememberTimePickerState(initialHour = minute / 60, initialMinute = minute % 60, is24Hour = true)
    val title = if (edge == QuietEdge.Start) SettingsPushQuietStart else SettingsPushQuietEnd
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            BelrolorTextButton(
                onClick = { onPick(state.hour * 60 + state.minute) },
                content = SettingsScreenSingletons.quietTimeConfirmLabel,
            )
        },
        dismissButton = { BelrolorTextButton(onClick = onDismiss, content = SettingsScreenSingletons.quietTimeCancelLabel) },
        title = { Text(settingsCopy(title, currentLang)) },
        text = { TimePicker(state = state) },
    )
}

/** 系统通知状态：回到前台时重读；未开启时给「去开启」。 */
@Composable
internal fun NotificationContent() {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Read once on entry. The user can change the permission only in system settings, so the value
    // is read again on resume.
    var enabled by remember { mutableStateOf(NotificationManagerCompat.from(context).areNotificationsEnabled()) }
    // Keyed on the lifecycle owner, so the observer is registered again if the owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // ON_RESUME fires when the user comes back from system settings, so the subtitle
                // and button follow the new permission.
                enabled = NotificationManagerCompat.from(context).areNotificationsEnabled()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // This call's result is the effect's dispose result, which runs when the owner changes or
        // the row leaves composition.
        SettingsDeviceAccessDisposable(lifecycleOwner, observer)
    }
    SettingsRow(
        title = SettingsPushSystemTitle,
        subtitle = if (enabled) SettingsPushSystemOn else SettingsPushSystemOff,
        leading = SettingsScreenSingletons.systemNotificationIcon,
        trailing = if (enabled) {
            null
        } else {
            {
                BelrolorTextButton(
                    onClick = {
                        runImplicit(context, notificationSettingsIntent(context.packageName), SettingsPushNoSystemSettings)
                    },
                    content = SettingsScreenSingletons.turnOnLabel,
                )
            }
        },
    )
}

/** 这台设备：已注销时给「重新注册」，否则「注销」（先确认）。 */
@Composable
internal fun DeviceAccessRows() {
    val context = LocalContext.current
    val container = context.container()
    val scope = rememberCoroutineScope()
    // The initial false shows the deregister row until the stored flag arrives.
    val deregistered by container.settings.pushDeregistered.collectAsStateWithLifecycle(initialValue = false)
    var confirm by remember { mutableStateOf(false) }

    // Registering again runs at once. Deregistering only opens the confirmation dialog below.
    if (deregistered) {
        SettingsRow(
            title = SettingsPushReregister,
            subtitle = SettingsPushReregisterNote,
            leading = SettingsScreenSingletons.reregisterIcon,
            onClick = { scope.launch { reregisterThisDevice(container) } },
        )
    } else {
        SettingsRow(
            title = SettingsPushDeregister,
            subtitle = SettingsPushDeregisterNote,
            leading = SettingsScreenSingletons.deregisterIcon,
            onClick = { confirm = true },
        )
    }
    if (confirm) {
        AlertDialog(
            onDismissRequest = { confirm = false },
            confirmButton = {
                BelrolorTextButton(
                    onClick = {
                        confirm = false
                        scope.launch { deregisterThisDevice(container, context) }
                    },
                    content = SettingsScreenSingletons.confirmDeregisterLabel,
                )
            },
            dismissButton = {
                BelrolorTextButton(onClick = { confirm = false }, content = SettingsScreenSingletons.cancelDeregisterLabel)
            },
            title = SettingsScreenSingletons.deregisterTitle,
            text = SettingsScreenSingletons.deregisterText,
        )
    }
}

// ── 申请专栏 ──────────────────────────────────────────────────────────────────

@Composable
private fun ApplyColumnPage(onOpen: (String) -> Unit) {
    val context = LocalContext.current
    val container = context.container()
    val scope = rememberCoroutineScope()
    // The empty initial token is treated as signed out until the stored token arrives.
    val token = container.settings.sessionToken.collectAsStateWithLifecycle(initialValue = "")
    // The form text is saveable and survives rotation. The sending flag uses plain remember and
    // resets.
    val penName = rememberSaveable { mutableStateOf("") }
    val bio = rememberSaveable { mutableStateOf("") }
    val sample = rememberSaveable { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    // A counter: raising it re-runs the loading effect after a submit, since the helper receives
    // this holder.
    val reload = remember { mutableStateOf(0) }
    var state by remember { mutableStateOf<MyAuthorState?>(null) }
    // Stays false until the first load finishes, which keeps the form hidden until the page knows
    // the author state.
    var loaded by remember { mutableStateOf(false) }

    // Re-read after every submit (reload) and on sign-in / sign-out; a failed read leaves no state.
    LaunchedEffect(token.value, reload.value) {
        // An empty token gives null without a request. A request that throws also gives null,
        // because runCatching returns no value.
        state = if (token.value.isEmpty()) null else runCatching { container.http.myAuthorState(token.value) }.getOrNull()
        loaded = true
    }
    // The stage depends on the token and the loaded state. status is null when that stage has
    // nothing to show.
    val stage = applyStageOf(token.value, state)
    val status = applyStatusOf(stage, state)

    SettingsFormPage {
        Spacer(modifier = Modifier.height(SettingsGroupGap))
        SettingsLead(applyLeadOf(stage))
        status?.let { s ->
            SettingsGroup(ApplyGroupStatus, { SettingsRow(title = s.title, subtitle = s.subtitle) })
        }
        // The sign-in row is shown only to signed-out users and opens the login route.
        if (stage == ApplyStage.SignedOut) {
            SettingsGroup(
                "",
                {
                    SettingsRow(
                        title = pick("登录", "Sign in"),
                        leading = { SettingsIconBadge(icon = SettingsIcon.Account) },
                        trailing = { SettingsChevron() },
                        onClick = { onOpen(Route.LOGIN) },
                    )
                },
            )
        }
        // The form needs both a finished load and a stage that allows applying.
        if (loaded && applyFormOpen(stage)) {
            SettingsGroup(
                ApplyGroupForm,
                {
                    Column(modifier = Modifier.padding(horizontal = SettingsRowPadH, vertical = SettingsRowPadV)) {
                        OutlinedTextField(
                            value = penName.value,
                            onValueChange = { penName.value = it.take(AuthorPenNameMax) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !sending.value,
                            label = SettingsScreenSingletons.penNameLabel,
                            supportingText = { Text("${penName.value.length}/$AuthorPenNameMax") },
                            singleLine = true,
                        )
                        OutlinedTextField(
                            value = bio.value,
                            onValueChange = { bio.value = it.take(AuthorBioMax) },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !sending.value,
                            label = SettingsScreenSingletons.columnTopicLabel,
                            supportingText = { Text("${bio.value.length}/$AuthorBioMax") },
                            minLines = 4,
                        )
                        OutlinedTextField(
                            value = sample.value,
                            onValueChange = { sample.value = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !sending.value,
                            label = SettingsScreenSingletons.pastWorksLabel,
                            singleLine = true,
                        )
                    }
                },
            )
            Spacer(modifier = Modifier.height(SettingsGroupTitleGap))
            BelrolorButton(
                onClick = {
                    sending.value = true
                    scope.launch { applyColumnSubmit(context, container, token, penName, bio, sample, sending, reload) }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = applySubmittable(stage, penName.value, sending.value),
            ) {
                // The label follows sending, so it shows the submitting text for the whole
                // request.
                Text(if (sending.value) ApplySubmitting else ApplySubmit)
            }
            SettingsNote(ApplyNoteQueue)
        }
    }
}

// ── 偏好设置 ──────────────────────────────────────────────────────────────────

@Composable
private fun PreferencesPage() {
    val container = LocalContext.current.container()
    val scope = rememberCoroutineScope()
    // Each preference shows its default (system theme, standard font, Chinese, haptics on) until
    // the store emits.
    val theme by container.settings.themeMode.collectAsStateWithLifecycle(initialValue = ThemeMode.System)
    val fontSize by container.settings.fontSize.collectAsStateWithLifecycle(initialValue = FontSizeOption.Standard)
    val appLang by container.settings.lang.collectAsStateWithLifecycle(initialValue = AppLang.Zh)
    val haptics by container.settings.haptics.collectAsStateWithLifecycle(initialValue = true)
    var fontSheet by remember { mutableStateOf(false) }
    // The page is the sheet's blur source.
    val haze = remember { HazeState() }

    Box(modifier = Modifier.fillMaxSize()) {
        // Only this inner box is the haze source. The sheet is drawn in a sibling box on top of
        // it, so it blurs the page behind it.
        Box(modifier = Modifier.fillMaxSize().hazeSource(haze)) {
            SettingsPage {
                // Picking a theme mode saves it. The tick moves once the themeMode flow emits the
                // new value.
                SettingsChoiceGroup(SettingsPrefGroupTheme, ThemeMode.entries, theme, { it.label }) { mode ->
                    scope.launch { saveThemeMode(container, mode) }
                }
                SettingsGroup(
                    SettingsPrefGroupFont,
                    {
                        SettingsRow(
                            title = SettingsPrefGroupFont,
                            trailing = {
                                SettingsValue(settingsCopy(fontSize.label, currentLang) + " · " + fontSize.percentText())
                                SettingsChevron()
                            },
                            onClick = { fontSheet = true },
                        )
                    },
                )
                // Every AppLang entry gets a row; the saved choice comes back through the lang
                // flow.
                SettingsChoiceGroup(SettingsPrefGroupLang, AppLang.entries, appLang, AppLang::rowLabel) { option ->
                    scope.launch { saveLang(container, option) }
                }
                SettingsGroup(
                    SettingsPrefGroupHaptics,
                    {
                        SettingsSwitchRow(
                            title = SettingsPrefRowVibrate,
                            subtitle = SettingsPrefRowVibrateNote,
                            leading = { SettingsIconBadge(icon = SettingsIcon.Vibrate) },
                            checked = haptics,
                            onCheckedChange = { on -> scope.launch { saveHaptics(container, on) } },
                        )
                    },
                )
            }
        }
        // The sheet stays in composition only while fontSheet is true, and its dismiss callback
        // clears the flag.
        if (fontSheet) {
            FontSizeSheet(haze = haze, hasSource = true, onDismiss = { fontSheet = false })
        }
    }
}

/** A group with one choice row per option; [selected] is ticked. */
@Composable
private fun <T> SettingsChoiceGroup(title: String, options: List<T>, selected: T, label: (T) -> String, onPick: (T) -> Unit) {
    // Builds one composable row per option and spreads them into the vararg group. A row is ticked
    // when it equals selected, so with theme System, only System is ticked.
    SettingsGroup(
        title,
        *options.map { option ->
            @Composable { SettingsChoiceRow(title = label(option), selected = selected == option, onClick = { onPick(option) }) }
        }.toTypedArray(),
    )
}

// ── 数据与存储 ────────────────────────────────────────────────────────────────

@Composable
private fun DataSettingsPage() {
    val context = LocalContext.current
    val container = context.container()
    val scope = rememberCoroutineScope()
    val lang = currentLang
    // -1 = still reading.
    val cache = remember { mutableStateOf(-1L) }
    val database = remember { mutableStateOf(-1L) }
    // The zero counts are never shown: countText shows the reading text until countsReady turns
    // true.
    val counts = remember { mutableStateOf(LocalCounts(0, 0, 0, 0)) }
    var countsReady by remember { mutableStateOf(false) }
    var confirmOffline by remember { mutableStateOf(false) }

    // Runs once each time the page enters composition, reading cache, database and counts one
    // after another. Each row fills in as its own value arrives.
    LaunchedEffect(Unit) {
        cache.value = dataSettingsCacheBytes(context)
        database.value = dataSettingsDatabaseBytesInIo(context)
        counts.value = container.repository.localCounts()
        countsReady = true
    }

    // A negative size shows the reading text; any other size uses the platform's short file-size
    // format.
    fun sizeText(bytes: Long): String =
        if (bytes < 0) settingsCopy(SettingsDataReading, lang) else Formatter.formatShortFileSize(context, bytes)

    // English shows the bare count. Other languages append SettingsDataCountUnit, so 12 reads as
    // "12" followed by the unit.
    fun countText(count: Int): String =
        if (!countsReady) settingsCopy(SettingsDataReading, lang)
        else if (lang == AppLang.En) count.toString() else "$count $SettingsDataCountUnit"

    SettingsPage {
        SettingsGroup(
            SettingsDataGroupStorage,
            {
                SettingsRow(
                    title = SettingsDataRowNetwork,
                    leading = { SettingsIconBadge(icon = SettingsIcon.Data) },
                    trailing = { SettingsValue(sizeText(cache.value)) },
                )
            },
            {
                SettingsRow(
                    title = SettingsDataRowLocalFiles,
                    subtitle = SettingsDataRowDatabase,
                    leading = { SettingsIconBadge(icon = SettingsIcon.Data) },
                    trailing = { SettingsValue(sizeText(database.value)) },
                )
            },
        )
        SettingsGroup(
            SettingsDataGroupLocal,
            {
                SettingsRow(
                    title = SettingsDataRowOffline,
                    leading = { SettingsIconBadge(icon = SettingsIcon.Offline) },
                    trailing = { SettingsValue(countText(counts.value.offline)) },
                )
            },
            {
                SettingsRow(
                    title = SettingsDataRowRead,
                    leading = { SettingsIconBadge(icon = SettingsIcon.MarkRead) },
                    trailing = { SettingsValue(countText(counts.value.readMarks)) },
                )
            },
            {
                SettingsRow(
                    title = SettingsDataRowInbox,
                    leading = { SettingsIconBadge(icon = SettingsIcon.Inbox) },
                    trailing = { SettingsValue(countText(counts.value.inbox)) },
                )
            },
        )
        SettingsGroup(
            SettingsDataGroupClear,
            {
                SettingsRow(
                    title = SettingsDataClearLabel,
                    subtitle = SettingsDataClearConfirmBody,
                    leading = { SettingsIconBadge(icon = SettingsIcon.ClearCache) },
                    trailing = { SettingsValue(settingsCopy(SettingsDataClearConfirm, lang)) },
                    onClick = {
                        scope.launch {
                            // Deletion runs on the IO dispatcher. Only the cache size is measured
                            // again afterwards, so the database row keeps its earlier size.
                            withContext(Dispatchers.IO) { clearCacheDir(context) }
                            cache.value = dataSettingsCacheBytes(context)
                            // The toast comes after the new size is stored, so the row already
                            // shows the smaller value when it appears.
                            Toast.makeText(context, settingsCopy(SettingsDataClearDone, lang), Toast.LENGTH_SHORT).show()
                        }
                    },
                )
            },
            {
                SettingsRow(
                    title = SettingsDataClearOfflineLabel,
                    leading = { SettingsIconBadge(icon = SettingsIcon.Offline) },
                    trailing = { SettingsChevron() },
                    onClick = { confirmOffline = true },
                )
            },
        )
    }

    // Clearing offline content needs this confirmation. The helper gets counts and database so it
    // can refresh both rows.
    if (confirmOffline) {
        AlertDialog(
            onDismissRequest = { confirmOffline = false },
            confirmButton = {
                BelrolorTextButton(
                    onClick = {
                        confirmOffline = false
                        scope.launch { clearOfflineContent(container, context, counts, database) }
                    },
                    content = SettingsScreenSingletons.clearOfflineLabel,
                )
            },
            dismissButton = {
                BelrolorTextButton(onClick = { confirmOffline = false }, content = SettingsScreenSingletons.cancelClearOfflineLabel)
            },
            title = SettingsScreenSingletons.clearOfflineTitle,
            text = SettingsScreenSingletons.clearOfflineText,
        )
    }
}

// ── 帮助与反馈 / 关于 ────────────────────────────────────────────────────────

private fun mailTo(context: Context, subject: String) {
    // Builds a mailto URI for the help address, with the subject as an extra. runImplicit shows
    // the no-mail toast when no app handles the intent. The mail row passes an empty subject.
    val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$SettingsHelpMailValue"))
        .putExtra(Intent.EXTRA_SUBJECT, subject)
    runImplicit(context, intent, noMailToast(SettingsHelpMailValue))
}

private fun shareApp(context: Context) {
    // Sends plain text built from BuildConfig.WEB_BASE through the system chooser, with no chooser
    // title.
    val send = Intent(Intent.ACTION_SEND)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, appShareTextOf(BuildConfig.WEB_BASE))
    runImplicit(context, Intent.createChooser(send, null), NoShareTarget)
}

/**
 * Shown by runImplicit when the share chooser cannot be started.
 */
private const val NoShareTarget = "这台设备没有可以分享的应用"

/**
 * The same line appears in the About version row and in the subject of feedback mails.
 */
private fun versionLine(): String = versionLineOf(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

@Composable
private fun HelpPage() {
    val context = LocalContext.current
    SettingsPage {
        SettingsGroup(
            SettingsHelpGroupTerms,
            {
                SettingsRow(
                    title = SettingsHelpRowTerms,
                    leading = { SettingsIconBadge(icon = SettingsIcon.Terms) },
                    trailing = { SettingsChevron() },
                    onClick = { openWebpage(context, SettingsTermsUrl) },
                )
            },
            {
                SettingsRow(
                    title = SettingsHelpRowPrivacy,
                    leading = { SettingsIconBadge(icon = SettingsIcon.Privacy) },
                    trailing = { SettingsChevron() },
                    onClick = { openWebpage(context, SettingsPrivacyUrl) },
                )
            },
            {
                SettingsRow(
                    title = SettingsHelpRowFeedback,
                    leading = { SettingsIconBadge(icon = SettingsIcon.Feedback) },
                    trailing = { SettingsChevron() },
                    onClick = { mailTo(context, "$SettingsHelpRowFeedback · ${versionLine()}") },
                )
            },
        )
        SettingsGroup(
            SettingsHelpGroupContact,
            {
                SettingsRow(
                    title = SettingsHelpRowMail,
                    leading = { SettingsIconBadge(icon = SettingsIcon.Mail) },
                    trailing = { SettingsValue(SettingsHelpMailValue) },
                    onClick = { mailTo(context, "") },
                )
            },
            {
                SettingsRow(
                    title = SettingsHelpRowShare,
                    leading = { SettingsIconBadge(icon = SettingsIcon.ShareApp) },
                    trailing = { SettingsChevron() },
                    onClick = { shareApp(context) },
                )
            },
            {
                SettingsRow(
                    title = SettingsHelpRowWebsite,
                    leading = { SettingsIconBadge(icon = SettingsIcon.Website) },
                    trailing = { SettingsValue(SettingsHelpSiteValue) },
                    onClick = { openWebpage(context, BuildConfig.WEB_BASE) },
                )
            },
            {
                SettingsRow(
                    title = SettingsHelpRowNewsSite,
                    leading = { SettingsIconBadge(icon = SettingsIcon.NewsSite) },
                    trailing = { SettingsValue(SettingsHelpNewsValue) },
                    onClick = { openWebpage(context, BuildConfig.NEWS_BASE) },
                )
            },
        )
    }
}

@Composable
private fun AboutPage() {
    // The mail app opens from the correction row; lang translates the lead and the notes.
    val context = LocalContext.current
    val lang = currentLang
    SettingsPage {
        Spacer(modifier = Modifier.height(SettingsGroupGap))
        // The lead and both notes go through settingsCopy with the current language; the row
        // titles are passed as they are.
        SettingsLead(settingsCopy(SettingsAboutNoteContent, lang))
        SettingsGroup(
            SettingsAboutGroupVersion,
            {
                SettingsRow(
                    title = SettingsAboutRowVersion,
                    trailing = { SettingsValue(versionLine()) },
                )
            },
        )
        SettingsGroup(
            SettingsAboutGroupOperator,
            {
                SettingsRow(
                    title = SettingsAboutRowOperator,
                    trailing = { SettingsValue(SettingsAboutOperatorName) },
                )
            },
            {
                // The correction mail uses the row title as its subject.
                SettingsRow(
                    title = SettingsAboutRowCorrection,
                    trailing = { SettingsChevron() },
                    onClick = { mailTo(context, SettingsAboutRowCorrection) },
                )
            },
        )
        SettingsNote(settingsCopy(SettingsAboutNoteDisclaimer, lang))
        SettingsNote(settingsCopy(SettingsAboutNoteIcp, lang))
        // A bottom spacer keeps the last note clear of the bottom edge when scrolled to the end.
        Spacer(modifier = Modifier.height(Spacing.lg))
    }
}
