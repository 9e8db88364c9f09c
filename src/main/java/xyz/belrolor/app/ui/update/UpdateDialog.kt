/*
 * Shows the in-app update prompt and drives the download-and-install flow held in
 * container.updates. The parameterless UpdateDialog gates on an available manifest and the stored
 * skip code. The inner UpdateDialog observes updates.phase, maps it through updateButtonsOf to two
 * buttons and through updateLabel to their content, and sends clicks to act, which calls into
 * updates. A lifecycle observer checks again on every resume, so a flow waiting on install
 * permission continues after the user returns from system settings.
 */
package xyz.belrolor.app.ui.update

import android.text.format.Formatter
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import xyz.belrolor.app.BuildConfig
import xyz.belrolor.app.container
import xyz.belrolor.app.data.VersionManifest
import xyz.belrolor.app.i18n.pick
import xyz.belrolor.app.ui.common.BelrolorTextButton
import xyz.belrolor.app.ui.common.openWebpage
import xyz.belrolor.app.ui.common.runImplicit
import xyz.belrolor.app.ui.theme.Spacing
import xyz.belrolor.app.update.UpdatePhase

/** 浏览器下载走官网下载页（与「分享 App」同一个地址）。 */
private val UpdateBrowserUrl = BuildConfig.WEB_BASE + "/download/"

/** 打不开系统「安装未知应用」设置页时的提示。 */
private const val UpdateNoInstallSettings = "这台设备打不开「安装未知应用」设置，请到系统设置里为本应用打开"

/** 每个阶段的两个按钮：主按钮推进，次按钮退出或换路。「以后再说」只在还没开始下载时出现。 */
internal fun updateButtonsOf(phase: UpdatePhase): UpdateButtons = when (phase) {
    // Only Downloading passes false for primaryEnabled, so the primary stays greyed for the whole
    // download. Example: Downloading at percent 42 gives primary 下载中 42%, disabled, with Cancel as
    // secondary.
    UpdatePhase.Idle -> UpdateButtons(UpdateAction.Download, "下载更新", true, UpdateAction.Later, "以后再说")
    is UpdatePhase.Downloading ->
        UpdateButtons(UpdateAction.Download, "下载中 ${phase.percent}%", false, UpdateAction.Cancel, "取消")
    // The installer is open; retry hands the staged file to it again.
    UpdatePhase.Installing -> UpdateButtons(UpdateAction.Done, "好", true, UpdateAction.Retry, "重试")
    is UpdatePhase.NeedPermission -> UpdateButtons(UpdateAction.Settings, "去设置", true, UpdateAction.Cancel, "取消")
    is UpdatePhase.Failed -> UpdateButtons(UpdateAction.Retry, "重试", true, UpdateAction.Browser, "用浏览器下载")
}

/** Fixed labels come from the shared singletons; only the download label carries the progress. */
private fun updateLabel(action: UpdateAction, label: String): @Composable RowScope.() -> Unit = when (action) {
    // For every action except Download the label argument is ignored, so the text comes from the
    // singleton's literal; each of these matches the label updateButtonsOf passes.
    UpdateAction.Done -> UpdateDialogSingletons.ButtonLabels.okLabel
    UpdateAction.Browser -> UpdateDialogSingletons.ButtonLabels.downloadInBrowserLabel
    UpdateAction.Later -> UpdateDialogSingletons.ButtonLabels.laterLabel
    UpdateAction.Settings -> UpdateDialogSingletons.ButtonLabels.goToSettingsLabel
    UpdateAction.Retry -> UpdateDialogSingletons.ButtonLabels.retryLabel
    UpdateAction.Cancel -> UpdateDialogSingletons.ButtonLabels.cancelLabel
    // Builds a new lambda on each call so it captures the current label, for example 下载更新 in Idle
    // or 下载中 42% while downloading.
    UpdateAction.Download -> { { Text(label) } }
}

/**
 * 根布局调用：有可用更新且没被「以后再说」跳过时弹出更新弹窗。
 * 关掉（点外面 / 返回 / 好）只在本次会话里收起这一版；「以后再说」记下这一版不再提示。
 */
@Composable
fun UpdateDialog() {
    val container = LocalContext.current.container()
    val update by container.updates.available.collectAsStateWithLifecycle()
    // Nothing shows until the stored skip value arrives, so a skipped version never flashes up.
    val ignored by container.settings.ignoredUpdate.collectAsStateWithLifecycle(initialValue = null)
    // An early return emits nothing in this composition, but both collections keep running, so the
    // dialog appears as soon as both values are non-null.
    val manifest = update ?: return
    // With a stored skip of 57, a manifest at 57 stays hidden, while 58 passes the check below.
    val skipped = ignored ?: return
    // Ignored up to and including the stored code, as in checkForUpdates.
    if (manifest.versionCode <= skipped) return
    UpdateDialog(manifest = manifest, onDismiss = { container.updates.dismiss(manifest.versionCode) })
}

/** 更新弹窗：下载（进度）、大小与 sha256 校验、拉起安装器、安装权限、重试、以后再说。 */
@Composable
fun UpdateDialog(manifest: VersionManifest, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val container = context.container()
    val scope = rememberCoroutineScope()
    // Both buttons, the body and onDismissRequest read phase, so each phase change recomposes the
    // whole dialog.
    val phase by container.updates.phase.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current

    // Back from the system "install unknown apps" page: once allowed, the staged file goes to the
    // installer without downloading again.
    DisposableEffect(lifecycleOwner, manifest) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // Reads the flow's value at the moment of resume rather than the composed state;
                // only NeedPermission carries the staged apk to hand over.
                val waiting = container.updates.phase.value as? UpdatePhase.NeedPermission
                // If the user came back without allowing installs, nothing happens and the phase
                // stays NeedPermission, so 去设置 can be pressed again.
                if (waiting != null && container.updates.canRequestInstall()) {
                    container.updates.resumeInstall(waiting.apk, manifest)
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The block must end with a DisposableEffectResult; this one is built from the owner and
        // observer, and Compose runs it when a key changes or the dialog leaves composition.
        UpdateDialogDisposable(lifecycleOwner, observer)
    }

    val buttons = updateButtonsOf(phase)
    val act: (UpdateAction) -> Unit = { action ->
        when (action) {
            // Download and Retry both start the whole startInstall path again with the same
            // manifest, whatever step came before.
            UpdateAction.Download, UpdateAction.Retry -> container.updates.startInstall(manifest)
            UpdateAction.Settings ->
                runImplicit(context, container.updates.installPermissionIntent(), UpdateNoInstallSettings)
            UpdateAction.Cancel -> container.updates.cancel()
            UpdateAction.Browser -> openWebpage(context, UpdateBrowserUrl)
            UpdateAction.Done -> onDismiss()
            // dismissForNow suspends, so it runs in the scope from rememberCoroutineScope, which
            // is cancelled if the dialog leaves composition first.
            UpdateAction.Later -> scope.launch { dismissForNow(container, manifest, onDismiss) }
        }
    }

    AlertDialog(
        // A running download keeps the dialog up; cancel it first.
        onDismissRequest = { if (phase !is UpdatePhase.Downloading) onDismiss() },
        confirmButton = {
            BelrolorTextButton(
                onClick = { act(buttons.primary) },
                enabled = buttons.primaryEnabled,
                content = updateLabel(buttons.primary, buttons.primaryLabel),
            )
        },
        dismissButton = {
            BelrolorTextButton(
                onClick = { act(buttons.secondary) },
                content = updateLabel(buttons.secondary, buttons.secondaryLabel),
            )
        },
        title = { Text(pick("发现新版 ${manifest.versionName}", "New version ${manifest.versionName}")) },
        text = {
            Column {
                // Blank notes skip both the text and its spacer, so the size line sits directly
                // under the title.
                if (manifest.notes.isNotBlank()) {
                    Text(manifest.notes, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(Spacing.sm))
                }
                // formatShortFileSize turns manifest.size, a byte count, into a short localized
                // string.
                Text(
                    text = pick("安装包 ", "Package ") + Formatter.formatShortFileSize(context, manifest.size),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                when (val p = phase) {
                    is UpdatePhase.Downloading -> {
                        Spacer(Modifier.height(Spacing.md))
                        // progress is a lambda read when the bar draws; percent 42 fills 0.42 of
                        // the track.
                        LinearProgressIndicator(
                            progress = { p.percent / 100f },
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(Spacing.xs))
                        Text("${p.percent}%", style = MaterialTheme.typography.labelSmall)
                    }
                    is UpdatePhase.NeedPermission -> {
                        Spacer(Modifier.height(Spacing.md))
                        Text(
                            pick(
                                "安装包已下载并校验通过。安装前要允许本应用安装未知应用：点「去设置」打开开关后返回。",
                                "The package is downloaded and verified. Allow this app to install unknown apps in system settings, then come back.",
                            ),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    UpdatePhase.Installing -> {
                        Spacer(Modifier.height(Spacing.md))
                        Text(
                            pick("已打开系统安装器；没看到就点「重试」。", "The system installer is open; if you don't see it, try again."),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    is UpdatePhase.Failed -> {
                        Spacer(Modifier.height(Spacing.md))
                        // The reason shows as given, in the error color; this phase's buttons then
                        // offer Retry and the browser page.
                        Text(p.reason, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                    }
                    UpdatePhase.Idle -> {}
                }
            }
        },
    )
}
