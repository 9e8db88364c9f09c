package xyz.belrolor.app.ui.update

import xyz.belrolor.app.AppContainer
import xyz.belrolor.app.data.VersionManifest

/**
 * "Not now": remember this exact versionCode in settings as the ignored update,
 * cancel the update in progress, then dismiss.
 */
internal suspend fun dismissForNow(
    container: AppContainer,
    manifest: VersionManifest,
    onDismiss: () -> Unit,
) {
    container.settings.setIgnoredUpdate(manifest.versionCode)
    container.updates.cancel()
    // Runs only after both earlier steps return; if either throws, the sheet stays open.
    onDismiss()
}
