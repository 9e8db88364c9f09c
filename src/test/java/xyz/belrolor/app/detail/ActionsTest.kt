/*
 * Runs the bookmark, share, poster and report actions on detail pages opened by route. nextShare
 * pops the next started activity, checks that it is a chooser, and returns the intent it wraps, so
 * each share assertion reads the real payload. The poster test also reads the written PNG back
 * from the cache and decodes its QR code with ZXing. Results are checked in three places: the
 * repository's flows, the stub server's records, and the latest toast.
 */
package xyz.belrolor.app.detail

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xyz.belrolor.app.ui.Route

class ActionsTest : DetailAppTest() {
    /**
     * The chooser's EXTRA_INTENT is the share intent that the assertions inspect.
     */
    private fun nextShare() = shadowOf(app).nextStartedActivity.also { assertEquals(Intent.ACTION_CHOOSER, it.action) }
        .getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

    /** J7: the bookmark toggle saves the piece in Room; Settings › 我的收藏 lists it and removes it. */
    @Test
    fun bookmarkListedInSettings() {
        openRoute(Route.detail("news-1042"))
        waitFor("以太坊融资动态：DeFi板块第2条消息")
        tap("收藏", desc = true)
        // The bookmark slugs are a flow, so runBlocking takes the current set each time the
        // condition is polled.
        until { runBlocking { "news-1042" in repo.bookmarkSlugs().first() } }
        tap("返回", desc = true)
        tap("设置", desc = true)
        tap("我的收藏")
        waitFor("收藏 1 条")
        waitFor("以太坊融资动态：DeFi板块第2条消息")
        tap("取消收藏", desc = true)
        waitFor("还没有收藏")
    }

    /** J9: share fires a text share with title + page URL; the poster page shares a PNG via FileProvider and saves. */
    @Test
    fun shareTextAndPoster() {
        // The page URL of this slug, expected in both the text share and the poster.
        val url = "https://poster-site.example/news-1044"
        openRoute(Route.detail("news-1044"))
        waitFor("瑞波安全动态：ETF板块第4条消息")
        tap("分享", desc = true)
        val text = nextShare().getStringExtra(Intent.EXTRA_TEXT)!!
        // The text starts with the title and holds the URL followed by a line break, so more text
        // comes after it.
        assertTrue(text, text.startsWith("瑞波安全动态：ETF板块第4条消息") && "$url\n" in text)

        openRoute(Route.poster("news-1044"))
        // Waits up to thirty seconds for 分享海报 to become enabled.
        until(30_000) { compose.onAllNodes(hasText("分享海报") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("分享海报")
        val png = nextShare()
        assertEquals("image/png" to url, png.type to png.getStringExtra(Intent.EXTRA_TEXT))
        // The image is shared through the app's FileProvider authority.
        assertEquals("xyz.belrolor.app.fileprovider", png.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
        // Reads back the PNG that the share wrote under the cache directory.
        val bmp = BitmapFactory.decodeFile(File(app.cacheDir, "shared/poster.png").path)
        assertEquals(1080, bmp.width)
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        // Decodes the QR code from the poster's pixels.
        val qr = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px))))
        assertEquals(url, qr.text)
        tap("保存到相册")
        assertEquals("海报已存到相册", ShadowToast.getTextOfLatestToast())
    }

    /** J10: a whitespace-only report is not sendable; a filled one is POSTed trimmed, with a toast. */
    @Test
    fun reportSendsTrimmed() {
        openRoute(Route.detail("news-1045"))
        tap("举报/纠错", desc = true)
        waitFor("本条内容")
        assertTrue(shows("比特币行情动态：稳定币板块第5条消息"))
        tap("版权问题")
        val fields = { compose.onAllNodes(hasSetTextAction()) }
        // A reason made only of spaces leaves 提交 disabled.
        fields()[0].performTextInput("   ")
        compose.onAllNodes(hasText("提交"))[0].assertIsNotEnabled()
        fields()[0].performTextReplacement("  原文出处未署名  ")
        // The second text field is the contact.
        fields()[1].performTextInput(" me@mail.example ")
        tap("提交")
        until { api.reports.isNotEmpty() }
        assertEquals("""{"slug":"news-1045","kind":"copyright","reason":"原文出处未署名","contact":"me@mail.example"}""", api.reports.last().toString())
        until { ShadowToast.getTextOfLatestToast() == "已收到，我们会在 24 小时内处理" }
    }
}
