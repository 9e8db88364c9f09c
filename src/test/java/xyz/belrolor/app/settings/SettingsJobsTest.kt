/*
 * Runs the Settings pages end to end. Each test opens a page through SettingsAppTest and acts on
 * it as a user would. It then checks the outcome in the app's stored settings, in the intents the
 * app started (read through Robolectric's application shadow), in toasts via ShadowToast, or in
 * what the stub API recorded. started() consumes the next started activity, so each call must
 * match exactly one launch, in order.
 */
package xyz.belrolor.app.settings

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xyz.belrolor.app.BuildConfig
import xyz.belrolor.app.settings.QuietHours
import xyz.belrolor.app.settings.ThemeMode
import xyz.belrolor.app.ui.settings.ApplyFieldBio
import xyz.belrolor.app.ui.settings.ApplyFieldPenName
import xyz.belrolor.app.ui.settings.ApplyFieldSample
import xyz.belrolor.app.ui.theme.FontSizeOption

/** J22–J27: the Settings screen reached from the root's settings icon. */
class SettingsJobsTest : SettingsAppTest() {
    private fun started(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun j22PreferencesSavedAndAppliedAtOnce() {
        openSettings("偏好设置")
        // The colour and font scale of the "深色" label are captured before any change, so later
        // waits can detect that a change was applied without a restart.
        val (color, scale) = layout("深色").layoutInput.run { style.color to density.fontScale }
        tap("深色")
        stored(ThemeMode.Dark) { settings.themeMode.first() }
        // A change of text colour shows that the dark theme took effect on the open screen.
        compose.waitUntil { layout("深色").layoutInput.style.color != color }
        // Index 1 taps the second node that shows "字体大小".
        tap("字体大小", index = 1)
        tap("大")
        stored(FontSizeOption.Large) { settings.fontSize.first() }
        // Large must give exactly 1.15 times the captured scale. The comparison is exact float
        // equality, so the app must compute the scale the same way.
        compose.waitUntil { layout("深色").layoutInput.density.fontScale == scale * 1.15f }
        tap("震动")
        stored(false) { settings.haptics.first() }
        tap("English")
        waitFor("Dark mode")
        back()
        // Requests made before this point are skipped, so only the manual check counts. Because
        // the language was switched, that check must carry lang=en.
        val before = api.requests.size
        tap("Check for updates")
        compose.waitUntil { api.requests.drop(before).any { it.path == "/download/version.json?lang=en" } }
    }

    @Test
    fun j23NotificationStatusQuietHoursAndSilent() {
        // With notifications disabled through the shadow, the page must show its not-enabled
        // status.
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        openSettings("推送与通知")
        waitFor("未开启：内容只进 App 内的消息中心")
        tap("去开启")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, started().action)
        tap("启用静默时段")
        tap("开始")
        compose.onNodeWithContentDescription("23 hours").performClick()
        tap("确定")
        // Picking 23 sets the start to 23 × 60 = 1380 minutes, while the end stays at 8 × 60 =
        // 480, spanning midnight.
        stored(QuietHours(true, 23 * 60, 8 * 60)) { settings.quietHours.first() }
        waitFor("23:00")
        tap("静音推送")
        stored(true) { settings.silentNotify.first() }
    }

    @Test
    fun j24ReadingStatsFromLocalTables() {
        // This reads every cached content row but keeps only rows with a non-empty title.
        val cached = { now { app.container.db.contentDao().observeAll().first() }.filter { it.title.isNotEmpty() } }
        compose.waitUntil(20_000) { cached().size >= 2 }
        // A third read shares the first one's title.
        val rows = cached().take(2).let { it + it[0].copy(slug = it[0].slug + "-twin") }
        // The twin row is inserted before marking, so all three slugs get read marks and the count
        // shown is 3.
        now { app.container.db.contentDao().upsert(rows[2]); rows.forEach { app.container.repository.markRead(it.slug) } }
        openSettings("我的阅读")
        waitFor("3")
        (listOf("读得最多的标签", "本周读完") + rows.map { it.title })
            .forEach { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(it)) }
        assertFalse(shows("这周还没有读完一条。读满一条，这里就会长出你的第一根柱子。"))
    }

    @Test
    fun j25DataAndStorage() {
        val offline = { now { app.container.repository.localCounts() }.offline }
        compose.waitUntil(20_000) { offline() > 0 }
        val n = offline()
        // A 50 000-byte file placed in cacheDir makes it possible to check that clearing actually
        // deletes files.
        val junk = File(app.cacheDir, "junk.bin").apply { writeBytes(ByteArray(50_000)) }
        openSettings("数据与存储")
        waitFor("$n 条")
        tap("清除网络与图片缓存")
        compose.waitUntil { !junk.exists() && ShadowToast.getTextOfLatestToast() == "已清除网络与图片缓存" }
        tap("清除离线正文")
        // "清除" confirms the clear in the prompt opened by the previous tap.
        tap("清除")
        compose.waitUntil { ShadowToast.getTextOfLatestToast() == "已清除离线正文" && !shows("$n 条") }
        assertEquals(0, offline())
    }

    @Test
    fun j26ApplyForAColumn() {
        val (c, a) = app.container to compose.activity
        // This signs in with the fixed Google test user, and the session token is awaited before
        // the page opens.
        c.appScope.launch { c.auth.signIn(a, c) }
        stored(true) { settings.sessionToken.first().isNotEmpty() }
        openSettings("申请专栏")
        fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label, substring = true))
        waitFor(ApplyFieldPenName)
        // 31 characters are typed, but the field keeps only 30, as the counter shows.
        field(ApplyFieldPenName).performTextInput("笔".repeat(31))
        waitFor("30/30")
        field(ApplyFieldBio).performTextInput("链上数据与宏观")
        field(ApplyFieldSample).performTextInput("ftp://blog.example/1")
        tap("提交")
        // The toast text matches the error StubApi returns for a link that does not start with
        // http.
        compose.waitUntil { ShadowToast.getTextOfLatestToast() == "作品链接需以 http 开头" }
        field(ApplyFieldSample).performTextReplacement("https://blog.example/1")
        tap("提交")
        waitFor("审核中")
        // The server must hold exactly 30 characters under the fixed Google uid. toString of a
        // JSON string primitive includes the quotes.
        assertEquals("\"" + "笔".repeat(30) + "\"", api.applications["u-google"]!!["pen_name"].toString())
    }

    @Test
    fun j27HelpAndAbout() {
        openSettings("帮助与反馈")
        tap("用户协议")
        assertEquals(BuildConfig.WEB_BASE + "/terms", started().dataString)
        tap("隐私政策")
        assertEquals(BuildConfig.WEB_BASE + "/privacy", started().dataString)
        tap("问题反馈")
        started().run {
            assertEquals("mailto:feedback@portal.example", dataString)
            // The feedback mail subject ends with the app's version label, "1.78 (93)".
            assertTrue(getStringExtra(Intent.EXTRA_SUBJECT)!!.endsWith("1.78 (93)"))
        }
        tap("分享 App")
        started().run {
            assertEquals(Intent.ACTION_CHOOSER, action)
            // Sharing goes through a chooser whose wrapped intent carries text ending in
            // "/download/".
            assertTrue(getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/download/"))
        }
        tap("官网")
        assertEquals(BuildConfig.WEB_BASE, started().dataString)
        // Going back returns to the Settings list, where the about row can be opened.
        back()
        tap("关于哈希视野")
        waitFor("1.78 (93)")
    }
}
