/*
 * Opens detail pages from a flash card or by route and checks what they show and what they send
 * and store. Expected titles and tags come from the stub server's JSON items, so the tests follow
 * whatever content it serves. The flash test goes from the card to the detail, then to a related
 * article and back. The others cover the series page, the tag page, and comments with a sign-in, a
 * reaction and a delete. webViews walks the view tree to find the WebView holding the article
 * HTML.
 */
package xyz.belrolor.app.detail

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.server.StubApi
import xyz.belrolor.app.ui.Route

class DetailTest : DetailAppTest() {
    /** J6: tapping a flash card opens its detail: title, body, related, latest flash; read and cached. */
    @Test
    fun tapFlashCardOpensDetail() {
        quiet()
        // The top card: the newest flash item (earlier runs may have published some).
        val item = api.items.first { it["col"].toString() == "\"flash\"" }
        // Every field as text with the JSON quotes trimmed.
        val top = item.mapValues { it.value.toString().trim('"') }
        waitFor(top.getValue("title"), timeout = 20_000)
        tap(top.getValue("title"))
        waitFor("相关阅读")
        waitFor("同时段流讯")
        assertTrue(shows(top.getValue("summary")))
        waitFor("正文") // the bar shows the page name until the head scrolls away, then the title
        compose.onNode(hasText("同时段流讯")).performScrollTo()
        // Once the head has scrolled away, the bar stops showing 正文.
        until { !shows("正文") }
        val slug = top.getValue("slug")
        // The detail has been fetched from the server, marked read, and cached in the repository.
        until { api.requests.any { it.requestUrl!!.encodedPath == "/v1/content/$slug" } }
        until { runBlocking { slug in repo.readSlugs().first() } }
        until { runBlocking { repo.detailStream(slug).first() != null } }
        // The first related row (most shared tags) opens over this article, and 返回 comes back to it.
        val tags = item.getValue("tags").jsonArray.toSet()
        val next = api.items.filter { it !== item }.maxBy { o -> o.getValue("tags").jsonArray.count { it in tags } }
        tap(next.getValue("title").jsonPrimitive.content)
        waitFor("AI 摘要") // a news article; the flash page has no AI summary
        tap("返回", desc = true)
        // Back on the flash detail: no AI summary, and its related list and summary are shown
        // again.
        until { !shows("AI 摘要") && shows("相关阅读") && shows(top.getValue("summary")) }
    }

    /** J6 + J12: an article with HTML, sources, AI summary and a series; the crumb opens the series in order. */
    @Test
    fun articleBodyThenSeriesPage() {
        openRoute(Route.detail("news-1041"))
        waitFor("AI 摘要")
        assertTrue(shows("链闻") && shows("项目官网"))
        // Exactly one WebView in the view tree. Its last loadDataWithBaseURL carries the article
        // HTML.
        val web = webViews(compose.activity.window.decorView).single()
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("相关快讯"))
        tap("以太坊升级全追踪")
        waitFor("从提案到主网", substring = true)
        val titles = listOf("比特币上线动态：AI板块第1条消息", "以太坊融资动态：DeFi板块第2条消息", "Solana监管动态：RWA板块第3条消息")
        titles.forEach { waitFor(it) }
        // The top edge of each series row on screen, in list order.
        val tops = titles.map { compose.onAllNodesWithText(it, useUnmergedTree = true).fetchSemanticsNodes()[0].boundsInRoot.top }
        // The tops are already ascending, so the rows appear in the given order.
        assertEquals(tops.sorted(), tops)
        assertFalse(shows(" · listing", substring = true)) // rows show the type label, not its key
    }

    /** J11: a tag chip on the detail opens the tag page listing that tag's items. */
    @Test
    fun tagChipOpensTagPage() {
        openRoute(Route.detail("news-1047"))
        tap("#AI")
        waitFor("按发布时间倒序 · 新在前")
        waitFor("比特币上线动态：AI板块第1条消息")
        // The tag page asks /v1/content with tag=k:ai.
        assertTrue(api.requests.any { it.requestUrl!!.encodedPath == "/v1/content" && it.requestUrl!!.queryParameter("tag") == "k:ai" })
    }

    /**
     * Collects every WebView below v, recursing through ViewGroup children.
     */
    private fun webViews(v: View): List<WebView> =
        if (v is WebView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { webViews(g.getChildAt(it)) } }.orEmpty()

    /** J8: signed out the sign-in button shows; after Google sign-in: pages, post, react, delete own after confirm. */
    @Test
    fun readPostReactDelete() {
        // 21 comments by another user are seeded. Comment 21 shows at first, and comment 1 only
        // after 查看更多评论.
        val slug = "news-1043"
        (1..21).forEach { api.comments += StubApi.Comment(it.toLong(), slug, "u-other", "路人", "旧评论 $it", "2025-01-02T08:00:00+08:00") }
        openRoute(Route.detail(slug))
        waitFor("旧评论 21")
        assertFalse(shows("旧评论 1"))
        tap("查看更多评论")
        waitFor("旧评论 1")

        tap("登录后参与评论")
        tap("使用 Google 继续")
        waitFor("写下你的评论…", timeout = 20_000)
        // The body is typed with spaces around it and checked trimmed below.
        compose.onNode(hasSetTextAction()).performTextInput("  写得清楚  ")
        tap("发送")
        waitFor("写得清楚")
        // Exactly one comment by u-google on this slug.
        val mine = api.comments.single { it.uid == "u-google" && it.slug == slug }
        assertEquals(slug to "写得清楚", mine.slug to mine.body)

        tap("👍")
        // The stub records u-google as the only like.
        until { api.reactions[slug]?.get("like") == setOf("u-google") }

        tap("删除")
        // The second 删除, inside the dialog, confirms the delete.
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        // The server drops the comment and the list stops showing it.
        until { api.comments.none { it.uid == "u-google" } }
        until { !shows("写得清楚") }
    }
}
