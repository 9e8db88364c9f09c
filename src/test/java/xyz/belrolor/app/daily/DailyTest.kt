/*
 * Drives the daily, calendar, discover and financing screens through the running app and checks
 * both what shows and what the stub server was asked. asked collects the full URLs of recorded
 * requests under a path prefix so their query parameters can be checked, and waitAsked polls that
 * list. scrollTo scrolls the lazy list until a row is composed, because rows off screen are not in
 * the tree to assert on. Each test starts from the tab bar, waiting up to thirty seconds for it.
 */
package xyz.belrolor.app.daily

import android.content.Intent
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.swipeDown
import java.time.YearMonth
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.belrolor.app.AppTest

/** J5 dailies, J14 calendar, J15 discover events, J16 financing — through the app as a user. */
class DailyTest : AppTest() {
    /**
     * Every recorded request whose path starts with prefix, as a full URL so query parameters can
     * be read.
     */
    private fun asked(prefix: String) = api.requests.filter { it.path!!.startsWith(prefix) }.map { it.requestUrl!! }
    /**
     * Polls up to fifteen seconds until a matching request has been recorded.
     */
    private fun waitAsked(prefix: String, test: (okhttp3.HttpUrl) -> Boolean) =
        compose.waitUntil(15_000) { asked(prefix).any(test) }

    private fun scrollTo(text: String) {
        // Finds the node that can scroll to an index and scrolls it until a node with text exists.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))
    }

    @Test
    fun dailyReportBlocks() {
        waitFor("日报", timeout = 30_000)
        click("日报")
        waitFor("哈希日报 · 早报")
        click("哈希日报 · 晚报")
        waitFor("今日要闻")
        // Bullet with bold lead: the lead and its body show apart.
        assertTrue(shows("比特币") && shows("升级进入测试网阶段。"))
        // Each line is scrolled into the list before it is checked.
        listOf("市场情绪偏谨慎。", "BTC", "ETH", "风险提示：以上内容不构成投资建议。").forEach { scrollTo(it); assertTrue(it, shows(it)) }
    }

    @Test
    fun calendarMonthByDay() {
        waitFor("日报", timeout = 30_000)
        compose.onNodeWithContentDescription("日历").performClick()
        waitFor("今天")
        assertTrue(shows("TIA") && shows("Celestia") && shows("全部") && shows("上线"))
        // The expected window is built the same way as calendarWindowFrom and calendarWindowTo,
        // from the current month in Shanghai.
        val month = YearMonth.now(ZoneId.of("Asia/Shanghai"))
        val start = month.atDay(1).atStartOfDay(ZoneId.of("Asia/Shanghai"))
        val url = asked("/v1/calendar").first()
        assertEquals(start.minusDays(7).toInstant().toString(), url.queryParameter("from"))
        assertEquals(start.plusMonths(1).plusDays(7).toInstant().toString(), url.queryParameter("to"))
        // The type tab in the top bar (the rows carry the same label).
        compose.onAllNodesWithText("上线", useUnmergedTree = true).onLast().performClick()
        // Choosing the tab asks again with type=listing.
        waitAsked("/v1/calendar") { it.queryParameter("type") == "listing" }
        // The TIA row, which is not a listing, goes away.
        compose.waitUntil(15_000) { !shows("TIA") }
        val before = asked("/v1/calendar").size
        // A downward swipe from the middle of the list is a pull to refresh, which must send one
        // more calendar request.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown(startY = centerY) }
        compose.waitUntil(15_000) { asked("/v1/calendar").size > before }
    }

    @Test
    fun discoverEventsAndFinancing() {
        waitFor("发现", timeout = 30_000)
        click("发现")
        waitFor("近期 4 场 · 共 6 场")
        // The first request for events asks for 120.
        assertEquals("120", asked("/v1/events").first().queryParameter("limit"))
        // A request with limit 240 follows without the test scrolling.
        waitAsked("/v1/events") { it.queryParameter("limit") == "240" }
        scrollTo("区块链周")
        click("区块链周")
        waitFor("去报名")
        compose.onNodeWithText("去报名").performScrollTo().performClick()
        // The sign-up button starts an ACTION_VIEW for the event's link, which the Robolectric
        // shadow captures.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://events.example/902", intent.dataString)
        // Back to the discover list before switching to the financing tab.
        compose.activity.onBackPressedDispatcher.onBackPressed()
        click("近期融资")
        waitFor("Alpha Labs")
        assertTrue(shows("共 7 条融资") && shows("10 百万美元"))
        assertEquals("50", asked("/v1/financing").first().queryParameter("limit"))
        waitAsked("/v1/financing") { it.queryParameter("limit") == "100" }
    }

    /** J15/J16 with nothing listed: a pull on the empty state, as its hint asks, fetches again. */
    @Test
    fun emptyDiscoverListsRefreshOnPull() {
        // The stub serves no events and no financing.
        api.events.clear(); api.financing.clear()
        quiet()
        waitFor("发现", timeout = 30_000)
        click("发现")
        // The same pull check runs on both tabs, and the second one is reached through 近期融资.
        listOf("暂时没有活动" to "/v1/events", "暂时没有融资数据" to "/v1/financing").forEachIndexed { i, (empty, path) ->
            if (i == 1) click("近期融资")
            waitFor(empty)
            val before = asked(path).size
            // Drags 600 px down from the top of the empty message.
            compose.onNodeWithText(empty).performTouchInput { swipeDown(startY = top, endY = top + 600f) }
            compose.waitUntil(15_000) { asked(path).size > before }
        }
    }
}
