/*
 * Checks the detail page's pure rules and the tag page's paging with a fake loader. The loader
 * records tag, cursor and limit for every call and can be made to fail. From those records the
 * test shows when pages are fetched, kept or replaced. The other tests cover report validation,
 * when the bar title changes, share text and poster file names, poster height and how the body is
 * shown. Main gets an unconfined dispatcher before each test and is reset after it.
 */
package xyz.belrolor.app.detail

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.belrolor.app.data.Block
import xyz.belrolor.app.data.ContentDetail
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.FlashPage
import xyz.belrolor.app.data.reportSubmittable
import xyz.belrolor.app.ui.detail.barTitleTakenFor
import xyz.belrolor.app.ui.detail.barTitleText
import xyz.belrolor.app.ui.detail.buildShareText
import xyz.belrolor.app.ui.detail.detailBarTakenByBody
import xyz.belrolor.app.ui.detail.detailPageUrl
import xyz.belrolor.app.ui.detail.ledeDuplicated
import xyz.belrolor.app.ui.detail.plainBodyOf
import xyz.belrolor.app.ui.share.posterFileName
import xyz.belrolor.app.ui.share.renderPoster
import xyz.belrolor.app.ui.tag.TagViewModel

/** The pure rules under J6, J9 and J10; the tag page's paging and error rules (J11) with a fake loader. */
@RunWith(RobolectricTestRunner::class) // Dispatchers.Main must not load outside the sandbox
class DetailRulesTest {
    /**
     * The unconfined Main dispatcher lets each load finish before loadMore returns.
     */
    @Before fun main() = Dispatchers.setMain(UnconfinedTestDispatcher())
    @After fun reset() = Dispatchers.resetMain()

    @Test
    fun tagPagingAndRetry() {
        var fail = false
        val calls = mutableListOf<String>()
        // The first page, asked with cursor "", holds s1 and s2 with next cursor "2" and more to
        // come. Any later page holds s3, with an empty cursor and no more.
        val vm = TagViewModel("k:ai") { tag, cursor, limit ->
            calls += "$tag|$cursor|$limit"
            if (fail) error("offline")
            val ids = if (cursor == "") listOf(1, 2) else listOf(3)
            FlashPage(ids.map { ContentItem(it.toLong(), "s$it", "flash") }, if (cursor == "") "2" else "", cursor == "")
        }
        val slugs = { vm.state.value.items.map { it.slug } }
        // The constructor has already fetched the first page (the k:ai||30 call), so the call that
        // fails is the one for the cursor-2 page.
        fail = true
        vm.loadMore() // fails: items and cursor kept
        assertEquals("2", vm.state.value.nextCursor)
        fail = false
        vm.loadMore()
        vm.loadMore() // last page reached: no call
        // Every request asks for 30. The failed cursor-2 call is retried once, and there is no
        // fourth call.
        assertEquals(listOf("k:ai||30", "k:ai|2|30", "k:ai|2|30"), calls)
        assertEquals(listOf("s1", "s2", "s3"), slugs())
        vm.retry() // the first page again replaces the list
        assertEquals(listOf("s1", "s2"), slugs())
    }

    @Test
    fun reportValidation() {
        // A reason must not be blank once trimmed.
        assertFalse(reportSubmittable("", ""))
        assertFalse(reportSubmittable(" \n\t ", "me@x.example"))
        assertTrue(reportSubmittable("  错了  ", ""))
        // 2001 characters is one too many for a reason.
        assertFalse(reportSubmittable("a".repeat(2001), ""))
        // Limits apply after trimming: a 2000-character reason and a 200-character contact pass.
        assertTrue(reportSubmittable(" " + "a".repeat(2000) + " ", "  " + "c".repeat(200) + "  "))
        // A contact of 201 characters fails.
        assertFalse(reportSubmittable("a", "c".repeat(201)))
    }

    @Test
    fun detailBarTitle() {
        // The head not measured yet never hands the bar to the body.
        assertFalse(detailBarTakenByBody(500, 0, 16))
        // The bar goes to the body only once the first value reaches the second plus the third:
        // 116 ≥ 100 + 16, but 115 does not.
        assertFalse(detailBarTakenByBody(115, 100, 16))
        assertTrue(detailBarTakenByBody(116, 100, 16))
        // A blank title leaves the bar showing the page name.
        assertEquals("正文", barTitleText(barTitleTakenFor("  "), "  ", "正文"))
        assertEquals("标题", barTitleText(barTitleTakenFor("标题"), "标题", "正文"))
    }

    @Test
    fun shareTextAndUrls() {
        val d = ContentDetail(1, "news-1", "news", title = "标题", summary = "摘要")
        // The page URL is the slug on the poster-site host.
        assertEquals("https://poster-site.example/news-1", detailPageUrl(d))
        // Title, summary, URL and sign-off, with a blank line between each.
        assertEquals("标题\n\n摘要\n\nhttps://poster-site.example/news-1\n\n哈希视野整理", buildShareText(d, detailPageUrl(d)))
        // A blank summary is dropped from the text.
        assertEquals("标题\n\nu\n\n哈希视野整理", buildShareText(d.copy(summary = "  "), "u"))
        // Trimmed, with the colon and slash taken out: "  Q3: a/b  " becomes "Q3 ab".
        assertEquals("belrolor-Q3 ab.png", posterFileName("  Q3: a/b  "))
        // The name part is cut to 24 characters.
        assertEquals("belrolor-${"长".repeat(24)}.png", posterFileName("长".repeat(30)))
    }

    @Test
    fun posterBodySkipsTheParagraphTheSummaryCameFrom() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val paragraph = "这是一段很长的正文。".repeat(600) // wraps to more than five summary lines
        val fromBody = ContentDetail(1, "news-1", "news", title = "标题", blocks = listOf(Block("", paragraph)))
        // Compares the pixel height of each rendered poster bitmap.
        val height = { d: ContentDetail -> renderPoster(context, d, "快讯", "https://w.example").height }
        // fromBody sets no summary. Its poster is as tall as one whose summary is that paragraph
        // and whose body is empty, so the paragraph is drawn only once.
        assertEquals(height(fromBody.copy(summary = paragraph, blocks = emptyList())), height(fromBody))
    }

    @Test
    fun bodyRules() {
        // Entities are decoded, paragraphs are split by a blank line and list items by a line
        // break.
        assertEquals("a&b\n\nx\ny", plainBodyOf("<p>a&amp;b</p><ul><li>x</li><li>y</li></ul>"))
        val head = "abcdefghijklmnopqrst" // the first 20 chars of the dek decide
        val blocks = listOf(Block("h2", head), Block("p", "x ${head}u y"))
        // The dek's first 20 characters appear inside the paragraph "x …u y", so it counts as
        // duplicated.
        assertTrue(ledeDuplicated(head + "vw", blocks))
        // A match only inside the h2 block does not count.
        assertFalse(ledeDuplicated(head, blocks.take(1)))
        // A blank dek is never duplicated.
        assertFalse(ledeDuplicated("   ", blocks))
    }
}
