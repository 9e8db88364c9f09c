/*
 * Tests the inbox merge and unread rules, the search history rules, and SearchViewModel paging
 * with plain inputs. The view model is given a page loader that records each query@cursor and
 * returns 30 items and then 5, plus a list that records history writes.
 */
package xyz.belrolor.app.search

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xyz.belrolor.app.data.ContentItem
import xyz.belrolor.app.data.FlashPage
import xyz.belrolor.app.data.InboxRow
import xyz.belrolor.app.data.NotificationItem
import xyz.belrolor.app.settings.decodeHistory
import xyz.belrolor.app.settings.nextHistory
import xyz.belrolor.app.ui.inbox.MarkAllPlan
import xyz.belrolor.app.ui.inbox.inboxUnread
import xyz.belrolor.app.ui.inbox.markAllTargets
import xyz.belrolor.app.ui.inbox.mergeInbox
import xyz.belrolor.app.ui.inbox.serverUnreadOnScreen
import xyz.belrolor.app.ui.search.SHORT_QUERY_HINT
import xyz.belrolor.app.ui.search.SearchViewModel

/** Pure rules behind J13 (search history, short queries, paging) and J17 (inbox merge, unread, 全部已读).
 *  Under Robolectric: the view model's scope runs on the main looper (this thread), so its calls finish at once. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * An inbox row with the slug as title, `at` as its epoch in milliseconds, and the seen flag;
     * all other fields are fixed.
     */
    private fun row(slug: String, at: Long, seen: Boolean) = InboxRow(slug, 1, "flash", slug, "", "L0", "", 0, at, seen)

    @Test
    fun inboxMergeAndUnreadCount() {
        val items = listOf(
            NotificationItem(id = 7, title = "n7", createdAt = "1970-01-01T08:00:02+08:00"),
            NotificationItem(id = 8, title = "n8", createdAt = "bad", read = true),
        )
        // n7's createdAt is 2 s after the Unix epoch, giving 2000 ms. The unparsable "bad" gives
        // 0. Sorted newest first, the result is a 3000, notif:7 2000, b 1000, notif:8 0.
        val merged = mergeInbox(listOf(row("a", 3000, false), row("b", 1000, true)), items)
        assertEquals(listOf("a", "notif:7", "b", "notif:8"), merged.map { it.key })
        assertEquals(listOf(3000L, 2000L, 1000L, 0L), merged.map { it.epoch })
        // A row is unread if it is local and unseen, or from the server and not read.
        assertEquals(listOf(true, true, false, false), merged.map { it.unread })
        assertEquals(1, serverUnreadOnScreen(items))
        // Local unread + the server count, never below the unread already on screen.
        assertEquals(2, inboxUnread(merged, 0, 1))
        assertEquals(6, inboxUnread(merged, 5, 1))
    }

    @Test
    fun markAllTargetsOnlyTheSidesWithUnread() {
        // The first count drives the local side, and either of the other two counts drives the
        // server side.
        assertEquals(MarkAllPlan(false, false), markAllTargets(0, 0, 0))
        assertEquals(MarkAllPlan(true, false), markAllTargets(2, 0, 0))
        assertEquals(MarkAllPlan(false, true), markAllTargets(0, 0, 1))
        assertEquals(MarkAllPlan(false, true), markAllTargets(0, 3, 0))
    }

    @Test
    fun searchHistoryLimitsAndDedup() {
        // Whitespace and newlines inside the query collapse to single spaces, and the ends are
        // trimmed.
        assertEquals(listOf("btc etf"), nextHistory(emptyList(), "  btc \n etf ", 10))
        // A blank query leaves the history unchanged.
        assertEquals(listOf("x"), nextHistory(listOf("x"), "   ", 10))
        // The older entry btc, which the new query starts with, is dropped.
        assertEquals(listOf("btc price", "eth"), nextHistory(listOf("btc", "eth"), "btc price", 10))
        // Duplicates are found without regard to case. The new entry goes first in the case it was
        // typed.
        assertEquals(listOf("btc", "eth"), nextHistory(listOf("eth", "BTC"), "btc", 10))
        val full = (0..9).map { "q$it" }
        // At the limit of 10, the oldest entry q9 falls off the end.
        assertEquals(listOf("new") + full.take(9), nextHistory(full, "new", 10))
        // Blank lines are skipped, and null decodes to an empty list.
        assertEquals(listOf("a", "b"), decodeHistory("a\n\nb"))
        assertEquals(emptyList<String>(), decodeHistory(null))
    }

    @Test
    fun shortQueryAndPaging() {
        val calls = mutableListOf<String>()
        val recorded = mutableListOf<String>()
        val vm = SearchViewModel({ q, cursor, _ ->
            calls += "$q@$cursor"
            // zz finds nothing. The first page gives 30 ids with next cursor 30, and the second
            // gives 5 with no cursor.
            val ids = if (q == "zz") 0 until 0 else if (cursor.isEmpty()) 0 until 30 else 30 until 35
            FlashPage(ids.map { ContentItem(it.toLong(), "s$it", "flash") }, if (cursor.isEmpty() && q != "zz") "30" else "", cursor.isEmpty())
        }, { emptyList() }, { emptyList() }, { recorded += it })

        // After trimming, " a " is one letter, so submit shows the hint and start("b") asks
        // nothing.
        vm.setQuery(" a ")
        vm.submit()
        assertEquals(SHORT_QUERY_HINT, vm.state.value.error)
        vm.start("b")
        assertEquals(emptyList<String>(), calls)

        vm.start(" btc ")
        // The first loadMore asks btc@30. The second finds no cursor and asks nothing.
        vm.loadMore()
        vm.loadMore()
        assertEquals(listOf("btc@", "btc@30"), calls)
        // 30 from the first page plus 5 from the second.
        assertEquals(35, vm.state.value.items.size)
        vm.start("zz")
        assertEquals(true, vm.state.value.searched && vm.state.value.items.isEmpty())
        // History has received only btc, with neither the short queries nor zz recorded.
        assertEquals(listOf("btc"), recorded)
    }
}
