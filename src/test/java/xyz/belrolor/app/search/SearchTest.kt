/*
 * Drives the search plate end to end. RootTest starts the app at its root screen and types queries
 * into the first editable field. SearchTest then checks what the screen shows against the search
 * requests recorded in api.requests. The single test runs as one ordered sequence: a refused short
 * query, a paged search, an empty result, then the stored history. Later checks therefore depend
 * on the queries typed before them.
 */
package xyz.belrolor.app.search

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import xyz.belrolor.app.AppTest

/** Root start, dialogs out of the way, then helpers for the search plate. */
abstract class RootTest : AppTest() {
    fun startRoot() {
        quiet()
        // The root counts as ready once "资讯" shows, and the wait allows up to 20 seconds.
        waitFor("资讯", timeout = 20_000)
    }

    fun type(text: String) {
        // Only the first node with a set-text action is used, so the query field must come first
        // among the editable nodes on screen.
        val field = compose.onAllNodes(hasSetTextAction())[0]
        field.performTextReplacement(text)
        // The IME action sends the text, and waitForIdle lets the resulting work settle before the
        // caller checks anything.
        field.performImeAction()
        compose.waitForIdle()
    }
}

/** J13: the search plate from the root's top bar. */
class SearchTest : RootTest() {
    private fun searches(q: String) = api.requests.filter { it.path!!.startsWith("/v1/search") && it.requestUrl!!.queryParameter("q") == q }

    /** Scrolls the plate's result list (the last scrollable) to [index] once that row exists. */
    private fun scrollTo(index: Int) = compose.waitUntil(15_000) {
        // A failure, such as no list yet or a row not yet loaded, is swallowed, so waitUntil keeps
        // retrying for up to 15 seconds.
        runCatching { compose.onAllNodes(hasScrollToIndexAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performScrollToIndex(index) }.isSuccess
    }

    @Test
    fun searchPlate() {
        startRoot()
        compose.onAllNodesWithContentDescription("搜索")[0].performClick()
        waitFor("热门标签"); waitFor("热门榜")
        assertTrue(shows("#AI", substring = true))

        type("a")
        waitFor("搜索词至少两个字")
        assertTrue(searches("a").isEmpty())

        type("动态")
        compose.waitUntil(15_000) { searches("动态").isNotEmpty() && !shows("热门榜") }
        scrollTo(29)
        // A request with cursor 30 means the first page held 30 rows, because StubApi's next
        // cursor is the offset plus the rows sent.
        compose.waitUntil(15_000) { searches("动态").any { it.requestUrl!!.queryParameter("cursor") == "30" } }
        scrollTo(58)

        type("zzqq")
        waitFor("没有找到包含「zzqq」的内容")
        // After the empty search, the newest history entry is still "动态".
        assertEquals("动态", runBlocking { app.container.settings.searchHistory.first() }.first())

        click("取消")
        compose.onAllNodesWithContentDescription("搜索")[0].performClick()
        waitFor("搜索记录"); waitFor("动态")
        click("清空")
        compose.waitUntil(5_000) { !shows("搜索记录") }
        assertEquals(emptyList<String>(), runBlocking { app.container.settings.searchHistory.first() })
    }
}
