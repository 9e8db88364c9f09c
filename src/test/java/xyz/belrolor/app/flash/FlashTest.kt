/*
 * Drives the running app through the flash feed, live items and the news tab, checking both what
 * is on screen and what the server in `api` recorded. `feed()` picks the first scrollable list,
 * and `asked` counts recorded request paths, so a step can take a count, act, then wait for the
 * count to grow before checking the screen. Database and repository checks go through
 * `app.container` and run blocking on the test thread.
 */
package xyz.belrolor.app.flash

import android.content.Intent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import xyz.belrolor.app.AppTest
import xyz.belrolor.app.push.LinkState

/** J2 flash feed, J3 live items, J4 news tab: the real app against the replacement server. */
class FlashTest : AppTest() {
    /**
     * Titles of the first two flash items. The trailing notes tie each title to its slugs, its tag
     * and its event type, and the category and topic filters below depend on these.
     */
    private val first = "比特币上线动态：AI板块第1条消息"   // flash-1001 / news-1041: k:ai, listing
    private val funding = "以太坊融资动态：DeFi板块第2条消息" // flash-1002 / news-1042: k:defi, funding

    /**
     * Takes the first node in the unmerged tree that has a scroll-to-index action and treats it as
     * the feed. Every scroll in these tests goes to that node.
     */
    private fun feed() = compose.onAllNodes(hasScrollToIndexAction(), useUnmergedTree = true)[0]
    /**
     * Matches on the full path, query string included, so a step can wait for a particular
     * parameter. The `!!` throws if a recorded request has no path.
     */
    private fun asked(part: String) = api.requests.count { it.path!!.contains(part) }
    /**
     * Polls cond for up to 15 s and fails the test if it never turns true.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(15_000) { cond() }

    @Test
    fun flashFeedPagesFiltersRefreshesAndMarksRead() {
        waitFor(first, timeout = 30_000)
        assertTrue(shows("今天"))
        // Pull to refresh asks the first page again.
        val firstPages = asked("/v1/flash?limit=30")
        // A downward swipe from the list's vertical centre starts pull-to-refresh.
        feed().performTouchInput { swipeDown(startY = centerY) }
        until { asked("/v1/flash?limit=30") > firstPages }
        // Load more near the end of page 1 (30 rows), then page 2 ends the feed; the rail has day headers.
        feed().performScrollToNode(hasText("昨天"))
        // Item 30 is the last row of page 1. Reaching it should trigger the load of the next page.
        feed().performScrollToNode(hasText("以太坊融资动态：Layer2板块第30条消息"))
        // Page 2 must be asked for with the cursor 30 that page 1 returned.
        until { asked("cursor=30") > 0 }
        feed().performScrollToNode(hasText("瑞波行情动态：ETF板块第40条消息"))
        feed().performScrollToNode(hasText("没有更多了"))
        // Page 1 gives 30 rows and page 2 reaches item 40, so at least 40 rows are stored.
        assertTrue(runBlocking { app.container.db.contentDao().count() } >= 40)
        // Category tab AI: only k:ai rows; a left swipe moves on to 投融资 (funding and M&A).
        // The list keeps its scroll position across tabs: back to the top to look.
        click("AI")
        feed().performScrollToIndex(0)
        // tag=k%3Aai is k:ai URL-encoded. The tab must request it, show the AI item and hide the
        // DeFi funding item.
        until { asked("tag=k%3Aai") > 0 && shows(first) && !shows(funding) }
        feed().performTouchInput { swipeLeft() }
        feed().performScrollToIndex(0)
        waitFor(funding)
        // The AI item is a listing event, not funding, so it must leave the funding tab.
        until { !shows(first) }
        // Opening a card marks it read.
        click(funding)
        // first() takes the current set of read slugs, and the wait polls until the read mark is
        // written.
        until { runBlocking { "flash-1002" in app.container.repository.readSlugs().first() } }
    }

    @Test
    fun liveItemShowsPillAndTapScrollsToIt() {
        waitFor(first, timeout = 30_000)
        // The realtime link has to be Live first, so that the item published next arrives over the
        // socket.
        until { app.container.realtime.state.value == LinkState.Live }
        // Row 12 moves the top of the list out of view. This is the case in which new items appear
        // as a pill rather than straight in view.
        feed().performScrollToIndex(12)
        // publish returns the item's fields as a map. Its id forms the flash-<id> slug checked
        // below.
        val item = api.publish("链上实时快讯：新条目")
        waitFor("1 条新快讯")
        // The live item must be stored in the local database, not only shown.
        assertTrue(runBlocking { app.container.db.contentDao().bySlug("flash-${item["id"]}") } != null)
        click("1 条新快讯")
        waitFor("链上实时快讯：新条目")
        // The pill goes away once the tap has brought the new item into view.
        until { !shows("1 条新快讯") }
    }

    /** J3: the server drops the link, and the app goes to the background and back before the retry: still one socket. */
    @Test
    fun dropThenQuickBackgroundKeepsOneSocket() {
        val live = app.container.realtime
        until(30_000) { live.state.value == LinkState.Live }
        // Earlier tests' apps in this JVM keep their own links, one socket each.
        val sockets = api.connectedSockets
        // Caught as it happens: the retry state lasts only until the 1 s retry.
        val retrying = app.container.appScope.async { live.state.first { it == LinkState.Retry } }
        api.dropSockets()
        until { retrying.isCompleted }
        // To the background and back, as ProcessLifecycleOwner reports it (its activity counts outlive each test's activity here).
        val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry
        // ON_STOP must put the link into Idle at once, while the retry from the drop is still
        // pending.
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        assertEquals(LinkState.Idle, live.state.value)
        process.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        // The count is back at the baseline once the dropped socket is gone and exactly one new
        // socket has connected.
        until { live.state.value == LinkState.Live && api.connectedSockets == sockets }
        Thread.sleep(2_000) // past the 1 s retry the drop scheduled
        // If the pending retry had also connected, the count would be one above the baseline.
        assertEquals(sockets, api.connectedSockets)
    }

    @Test
    fun newsTabShowsTopicsBannerTickerDailyAndArticles() {
        waitFor(first, timeout = 30_000)
        click("资讯")
        // The escaped dollar sign is a literal character in the ticker text.
        waitFor("\$98,120")
        listOf("精选", "DeFi", "稳定币", "行业温度", "哈希日报").forEach { waitFor(it) }
        // column=news%2Cdeep is the encoded "news,deep" pair that the news tab requests, 30
        // articles per page.
        assertTrue(asked("/v1/articles?limit=30&column=news%2Cdeep") > 0)
        feed().performScrollToNode(hasText("瑞波安全动态：ETF板块第4条消息"))
        // A topic tab narrows the articles to its tag.
        click("DeFi")
        // The DeFi topic must request tag k:defi and drop the AI-tagged item.
        until { asked("tag=k%3Adefi") > 0 && !shows(first) }
        waitFor(funding)
        click("精选")
        feed().performScrollToIndex(0)
        // The banner takes taps once the refresh is over (its spinner gone).
        until { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        // The banner (no operator banner has an image, so the built-in slide) opens its link.
        click("2026 全球加密 ETF 浪潮：传统金融的链上转身")
        // The Robolectric shadow records the next activity start, which here is the view intent
        // sent by the banner tap.
        val web = shadowOf(compose.activity).nextStartedActivity
        // Action and data are compared as one pair, so a failure reports both values.
        assertEquals(Intent.ACTION_VIEW to "https://banner-home.example/", web.action to web.dataString)
        // The daily module opens its latest issue.
        click("哈希日报")
        waitFor("今日要闻")
    }
}
