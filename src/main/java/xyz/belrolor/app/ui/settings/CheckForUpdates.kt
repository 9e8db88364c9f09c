/*
 * Runs a manual update check, publishes the result to screen state, and may open the update dialog
 * when a new version is found.
 */
package xyz.belrolor.app.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.data.VersionManifest
import xyz.belrolor.app.update.CheckResult

/** 手动检查更新：调 UpdateManager.checkNow 并记录结果。 */
internal suspend fun checkForUpdates(
    container: AppContainer,
    checkRes: MutableState<CheckResult?>,
    manualFound: MutableState<VersionManifest?>,
    update: State<VersionManifest?>,
    ignoredCode: State<Int>,
    updateOpen: MutableState<Boolean>,
) {
    val result = container.updates.checkNow()
    checkRes.value = result
    if (result is CheckResult.Found) {
        // 手动检查到新版：记下结果；已有自动检测结果或该版本已被忽略时，直接打开更新弹窗。
        manualFound.value = result.manifest
        val hasAutoFound = update.value != null
        // Versions at or below the ignored code count as ignored: with ignoredCode 12, versionCode
        // 12 opens the dialog, while 13 opens it only if an automatic result exists.
        val isIgnored = result.manifest.versionCode <= ignoredCode.value
        if (hasAutoFound || isIgnored) updateOpen.value = true
    }
}
