/*
 * Runs the update flow against the manifest and package served by StubApi. It covers the dialog at
 * start, a download that ends in an install intent, skipping a version, and discarding a package
 * whose size or sha256 disagrees with the manifest. Tests follow app.container.updates.phase and
 * the activities started through Robolectric's application shadow.
 */
package xyz.belrolor.app.settings

import java.io.File
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.belrolor.app.update.UpdatePhase

/** J28: the update dialog on start, download with size + sha256 check, install intent, skip, manual check. */
class UpdateTest : SettingsAppTest() {
    private val updates get() = app.container.updates

    @Test
    fun j28DialogDownloadsChecksAndInstalls() {
        // Only the notification prompt is settled here, which leaves the update dialog to appear
        // at start.
        now { settings.setNotifAsked() }
        // Allowing package installs through the shadow lets the flow reach Installing.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        waitFor("发现新版 1.79", timeout = 20_000)
        tap("下载更新")
        until { updates.phase.value == UpdatePhase.Installing }
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        // The package is offered through a content URI of the app's FileProvider authority.
        assertEquals("xyz.belrolor.app.fileprovider", install.data!!.authority)
        assertTrue(api.requests.any { it.path == "/download/version.json" } && api.requests.any { it.path == "/download/belrolor-1.79.apk" })
        waitFor("已打开系统安装器；没看到就点「重试」。")
    }

    @Test
    fun j28NotNowSkipsThisVersionUntilCheckedByHand() {
        now { settings.setNotifAsked() }
        waitFor("发现新版 1.79", timeout = 20_000)
        tap("以后再说")
        // 94 is the manifest's versionCode, which is what gets stored as ignored.
        stored(94) { settings.ignoredUpdate.first() }
        assertFalse(shows("发现新版 1.79"))
        // A manual check shows the dialog again even though this version is ignored.
        openSettings("检查更新", skipUpdate = false)
        waitFor("1.79（构建 94）已发布。")
        waitFor("发现新版 1.79")
    }

    @Test
    fun sizeOrHashMismatchDropsThePackage() {
        // Ignoring every version keeps the start dialog from appearing while startInstall is
        // called directly.
        now { settings.setIgnoredUpdate(Int.MAX_VALUE) }
        val m = now { app.container.http.version() }
        val apk = File(app.cacheDir, "update/" + m.file)
        // One size larger than the 4096-byte package gives the size message; an all-zero hash
        // gives the hash message.
        for ((bad, why) in listOf(m.copy(size = m.size + 1) to "包大小与清单不符（4096 / 4097）", m.copy(sha256 = "0".repeat(64)) to "校验值对不上，已丢弃这个安装包")) {
            updates.startInstall(bad)
            compose.waitUntil(15_000) { updates.phase.value == UpdatePhase.Failed(why) }
            // The file must be gone after each failure.
            assertFalse(apk.exists())
        }
    }
}
